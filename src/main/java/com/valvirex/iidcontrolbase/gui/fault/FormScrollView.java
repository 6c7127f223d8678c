/*
 * Builds a scrolling form from titled sections of FormCellView rows stacked in one vertical
 * layout. It also acts as the selector callback that writes a picked value into the edited text
 * field and navigates back to the owner fragment. Callers start a section, add rows under it, then
 * call finalizeForm once, so editable fields get their done/next actions and the compact setting
 * is applied. Rows are kept both by identifier in fields and in insertion order in cellsArray,
 * which scrollToRow indexes; title labels are tracked separately so compact mode can hide them.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;

import java.util.ArrayList;
import java.util.HashMap;

public class FormScrollView extends ScrollView implements ElementSelectorDelegate {
    /**
     * Takes effect only when finalizeForm calls updateFormState; setting it later changes nothing
     * until finalizeForm runs again.
     */
    private boolean isCompact = false;
    private final HashMap<String, FormCellView> fields;
    private final LinearLayout mainLayout;

    private final ArrayList <FormCellView> cellsArray;
    private final ArrayList<TextView> titleLabels;
    private final BaseActivity ctx;
    private TextView titleLabel;

    /**
     * Rows of the section being built, starting with its title row; addRow reads its size, so
     * startNewSectionWithName must run before the first addRow or this is null.
     */
    private ArrayList<LinearLayout> currentSection;
    private EditText editedTextField;
    private BaseFragment ownerCopy;

    public FormScrollView(BaseActivity ctx)
    {
        super(ctx);
        this.ctx = ctx;
        fields = new HashMap<>();
        cellsArray = new ArrayList<>();
        titleLabels = new ArrayList<>();
        mainLayout = GlobalFunctions.createVerticalLayout(ctx);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mainLayout);
    }

    public boolean isCompact() {
        return isCompact;
    }

    public void setCompact(boolean compact) {
        isCompact = compact;
    }

    public HashMap<String, FormCellView> getFields() {
        return fields;
    }

    public void setOwnerCopy(BaseFragment ownerCopy) {
        this.ownerCopy = ownerCopy;
    }

    public void setEditedTextField(EditText editedTextField) {
        this.editedTextField = editedTextField;
    }

    public void startNewSectionWithName(String name)
    {
        currentSection = new ArrayList<>();
        LinearLayout title = getTitleView(name);
        currentSection.add(title);
        mainLayout.addView(title);
    }

    public void addRow(FormCellView cell, String identifier)
    {
        // The first row after a section title gets extra top padding
        cell.setPadding(0, currentSection.size() == 1 ? GlobalFunctions.getDIP(ctx, 10):0, 0, GlobalFunctions.getDIP(ctx, 10));
        currentSection.add(cell);
        // A repeated identifier replaces the earlier map entry, while the earlier cell still stays
        // in the layout and in cellsArray.
        fields.put(identifier, cell);
        mainLayout.addView(cell);
        cell.setOwnerForm(this);
        cellsArray.add(cell);
    }

    public void deleteContent()
    {
        // Empties the layout and the three collections but leaves currentSection as it was, so
        // start a new section before adding rows again.
        mainLayout.removeAllViews();
        fields.clear();
        cellsArray.clear();
        titleLabels.clear();
    }

    /**
     * Call after all rows are added; updateFormState applies the compact setting to every section
     * title.
     */
    public void finalizeForm()
    {
        // Every editable field ends with "done", except those followed by another editable field
        FormCellView last = null;
        // Example with editable cells A, B, C in that order: A gets done, then B gets done and A
        // becomes next, then C gets done and B becomes next, leaving only C as done; non-editable
        // cells in between are skipped, so they don't break the chain.
        for (FormCellView cell:
             cellsArray) {
            if (!cell.isEditableTextField())
                continue;
            cell.makeFieldDone();
            if (last != null)
                last.makeFieldNext();
            last = cell;
        }

        updateFormState();
    }

    @Override
    public void notifyNewElementSelected(BaseActivity callerPointer, BaseDestination sourceFormView, String arg, int position) {
        // A position of -1 or a blank argument leaves the field unchanged; otherwise
        // editedTextField must have been set beforehand. Either way the form then returns to
        // ownerCopy.
        if (position != -1 && !arg.trim().isEmpty())
            editedTextField.setText(arg);
        notifyClose(callerPointer, BaseDestination.RIGHT);
    }

    @Override
    public void notifyClose(BaseActivity callerPointer, BaseDestination sourceFormView) {
        callerPointer.switchFragment(ownerCopy, sourceFormView, BaseDirection.BACK);
    }

    private LinearLayout getTitleView(String text)
    {
        LinearLayout row = GlobalFunctions.createHorizontalLayout(ctx);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Stored in the shared titleLabel field, which each new section overwrites; titleLabels
        // keeps every one of them for compact mode.
        titleLabel = GlobalFunctions.createLabel(ctx, text.toUpperCase(), LabelStyle.STANDARD);
        titleLabel.setPadding(GlobalFunctions.getDIP(ctx, 12), GlobalFunctions.getDIP(ctx, 6), 0, 0);
        titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 35)));
        titleLabels.add(titleLabel);
        row.addView(titleLabel);
        return row;
    }

    private void updateFormState()
    {
        for (TextView label : titleLabels)
            label.setVisibility(isCompact ? GONE : VISIBLE);
        for (FormCellView cell:
             cellsArray) {
            cell.updateFormState();
        }
    }

    public void scrollToRow(int identifier)
    {
        // The index counts only rows, in the order addRow received them, not section titles;
        // getTop is measured inside mainLayout, the scroll child, so it matches the scroll offset.
        // An index outside the list throws IndexOutOfBoundsException.
        scrollTo(0, cellsArray.get(identifier).getTop());
    }
}
