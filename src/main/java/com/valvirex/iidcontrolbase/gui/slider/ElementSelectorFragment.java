/*
 * Shows a list of strings as selectable cells, with an optional trailing "other" row, and reports
 * each pick to an ElementSelectorDelegate. The caller sets the elements, title, original index,
 * the "other" row, the bottom tab and the delegate before onCreateView runs, because the adapter
 * and the tab's visibility are fixed when the views are built. Tapping a row stores its position
 * and text and calls notifyNewElementSelected. Tapping the "other" row instead opens a text dialog
 * and reports the typed name only on OK. The Confirm and Select buttons call notifyClose, and back
 * reports an empty selection at index -1.
 */
package com.valvirex.iidcontrolbase.gui.slider;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;

import java.util.ArrayList;

public class ElementSelectorFragment extends BaseFragment{


    /**
     * Lists the strings as cells and reads the outer fragment's isOthersShown, so that flag
     * decides whether the extra "other" row exists.
     */
    public class ElementSelectorFragmentAdapter extends  BaseAdapter{
        private final Context ctx;
        private final ArrayList<String> elements;

        /**
         * A null list becomes an empty one, so getCount and getView never dereference null.
         * Otherwise the caller's list reference is stored as given.
         */
        private ElementSelectorFragmentAdapter(Context ctx, ArrayList<String> elements) {
            this.ctx = ctx;
            if (elements == null){
                this.elements = new ArrayList<>();
            } else {
                this.elements = elements;
            }
        }

        /**
         * For example, 3 elements with the "other" row shown give 4 rows, and the "other" row sits
         * at position 3.
         */
        @Override
        public int getCount() {
            // One extra row for the "other" entry
            if (isOthersShown){
                return elements.size() + 1;
            } else {
                return elements.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Valid only for positions below elements.size(). The click listener handles the
            // "other" row before it would call this, so this is never called for that row.
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null){
                // A cell is only created when there is no recycled view, so every row is a
                // CellView and the cast below holds.
                CellView cell = new CellView(ctx, CellViewType.SINGLE,true);
                convertView = cell;
            }

            String StrOthers = getResources().getString(R.string.other_string);

            // Any position at or past the list size gets the "other" label. With 3 elements,
            // position 3 shows R.string.other_string.
            String StrElement = (position < elements.size()) ? elements.get(position) : StrOthers;

            CellView cell = (CellView) convertView;

            cell.setPrimaryLabel(StrElement);

            // Passes the row's position and the current row count, which includes the "other" row
            // when it is shown.
            cell.updateCell(position, getCount());

            return convertView;

        }
    }

    private ElementSelectorFragmentAdapter adapter;
    private ArrayList<String> elements;
    private boolean isOthersShown = false;
    /**
     * Last clicked row. The "other" dialog's OK callback reads it when pressed.
     */
    private int chosenPosition;
    private String chosenElement;
    /**
     * Stays -1 until setOriginalIndex or a click sets it. onResume scrolls the list to this row.
     */
    public  int selectedIndex = -1;
    private int originalIndex;
    private ListView table;
    private ElementSelectorDelegate delegate;
    private String titleString;
    /**
     * Set only through showTab(). While it is false, the bottom Select toolbar is hidden.
     */
    private boolean showTab = false;


    public ArrayList<String> getElements() {
        return elements;
    }

    public void setElements(ArrayList<String> elements) {
        this.elements = elements;
    }

    public int getOriginalIndex() {
        return originalIndex;
    }

    public void setTitleString(String string) {
        this.titleString = string;
    }

    public void setOthersShown(boolean othersShown) {
        isOthersShown = othersShown;
    }

    /**
     * Also sets selectedIndex, so the list opens scrolled to this row. originalIndex keeps the
     * starting value even after clicks change selectedIndex.
     */
    public void setOriginalIndex(int originalIndex) {
        this.selectedIndex = originalIndex;
        this.originalIndex = originalIndex;
    }

    public void showTab(){

        showTab = true;

    }

    public ElementSelectorDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ElementSelectorDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a BaseActivity, or this cast throws.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(titleString);

        // The adapter takes the list as it is at this moment, so a later setElements does not
        // change what is shown.
        adapter = new ElementSelectorFragmentAdapter(getBaseActivity(),elements);
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        //Toolbar
        ToolBarView toolBarView = GlobalFunctions.createToolBarView(getBaseActivity());
        toolBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(),44)));

        Button btnConfirm = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.confirm_string),ButtonStyle.TEXT);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Confirm");
                close();
            }
        });

        toolBarView.addButton(btnConfirm);
        //End of toolbar

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setAdapter(adapter);
        // A height of 0 with weight 1 lets the list fill the space left above the bottom toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0 , 1));

        table.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Recorded before any branch, so even a cancelled "other" dialog still moves the
                // resume scroll position.
                selectedIndex = position;

                chosenPosition = position;

                if (isOthersShown) {

                    // Last row is the "other" entry: ask for a name
                    if (position >= adapter.getCount() - 1) {


                        // The last row is the "other" entry because getCount added one row for it.
                        // The user types a name in a dialog instead of picking a list item.
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning Other naming");
                        EditText edtAddCategory = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.Dialog);
                        edtAddCategory.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);

                        CustomDialog customDialog = new CustomDialog(getBaseActivity(), titleString, getResources().getString(R.string.other_string_title), edtAddCategory, DialogButtons.YES_NO);
                        customDialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {

                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            chosenElement = edtAddCategory.getText().toString();
                            // Reports the typed text with the "other" row's position, which equals
                            // elements.size().
                            delegate.notifyNewElementSelected( getBaseActivity(),getScreenDestination(),chosenElement,chosenPosition);
                        });

                        // Cancel only logs, so no selection is reported and chosenElement is left
                        // unchanged.
                        customDialog.setNegativeButton(getResources().getString(R.string.cancel_string), accion -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
                        customDialog.create();

                        // Returning skips the notify at the end, so nothing is reported for the
                        // "other" row until OK is pressed.
                        return;
                    } else {

                        chosenElement = (String) adapter.getItem(position);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + chosenElement);

                        // Redraws the list after the choice.
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    if (position < adapter.getCount()) {

                        chosenElement = (String) adapter.getItem(position);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + chosenElement);
                        adapter.notifyDataSetChanged();
                    }

                }
                // The delegate must be set before the user taps a row, since it is called here
                // without a null check.
                delegate.notifyNewElementSelected( getBaseActivity(),getScreenDestination(),chosenElement,chosenPosition);
            }
        });

        ToolBarView toolBarView2 = GlobalFunctions.createToolBarView(getBaseActivity());
        toolBarView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // The Select toolbar is always built but stays hidden unless showTab() was called before
        // the view was created.
        if (!showTab){

            toolBarView2.setVisibility(View.GONE);

        }
        Button btnConfirm2 = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.select_string),ButtonStyle.TEXT);
        btnConfirm2.setLayoutParams(new LinearLayout.LayoutParams(0 , ViewGroup.LayoutParams.WRAP_CONTENT,1));
        btnConfirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Select behaves like Confirm: it asks the delegate to close the screen without
                // reporting a new choice.
                delegate.notifyClose(getBaseActivity(), getScreenDestination());

            }
        });
        toolBarView2.addButton(btnConfirm2);

        mainLayout.addView(table);
        mainLayout.addView(toolBarView2);

        return finalizeFragment(mainLayout);
    }


    private void close(){

        delegate.notifyClose(getBaseActivity(), getScreenDestination());

    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back reports an empty string at index -1 as the result. Returning IGNORE leaves any
        // further navigation to the delegate.
        delegate.notifyNewElementSelected( getBaseActivity(),getScreenDestination(),"",-1);
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed() {
        // Routes the back check through onBackPressed, so the empty selection is reported, then
        // refuses the default back handling.
        onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll to the last clicked row, or to the original index if no row has been
        // clicked yet.
        table.setSelection(selectedIndex);
    }
}
