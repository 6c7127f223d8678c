/*
 * Builds one row of an input form inside an activity that must be a BaseActivity. The row has an
 * error label on top, then a padded box with a title and either a text field or a description with
 * a check box, plus a privacy link button for one type. The type code given to the constructor
 * fixes the keyboard type and which widgets are visible, and obtainValue and setValue map the row
 * to and from a string. setOwnerForm must have run before updateFormState or before a combo row
 * gains focus, since both use that form. A combo row also needs an ArrayList of strings as its
 * cell data.
 */
package com.valvirex.iidcontrolbase.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorFragment;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FormCellView extends LinearLayout {

    /**
     * Its isCompact() decides label hiding in updateFormState, and it becomes the delegate of a
     * combo row's selector.
     */
    private FormScrollView ownerForm;

    private final BaseActivity ctx;
    private String cellPlaceHolder;
    private int cellType;
    /**
     * Last non-empty error shown; an empty error hides the label without clearing this.
     */
    private String cellError;

    private TextView mainLabel;
    private TextView errorLabel;
    private TextView descriptionLabel;

    private CheckBox switchButton;
    private EditText textField;

    /**
     * Type codes for the constructor's type argument; they pick the input type and visible
     * widgets, and obtainValue, setValue and isEditableTextField group them.
     */
    public static final int CELL_TYPE_LABEL_CAPS = 0;
    public static final int CELL_TYPE_LABEL_NO_CAPS = 1;
    public static final int CELL_TYPE_PASSWORD = 2;
    public static final int CELL_TYPE_COMBO = 3;
    public static final int CELL_TYPE_CHECK = 4;
    public static final int CELL_TYPE_MULTILINE = 5;
    public static final int CELL_TYPE_COMPLEX = 6;
    public static final int CELL_TYPE_EMAIL = 7;
    public static final int CELL_TYPE_PRIVACY = 8;

    /**
     * For combo rows, the list of choices, read as ArrayList<String> when the field gains focus.
     */
    private Object cellData;
    private boolean isOthersShown;

    /**
     * The check box and text field are switched together with the row, including whichever of them
     * is hidden.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        this.switchButton.setEnabled(enabled);
        this.textField.setEnabled(enabled);
    }

    /**
     * Only stores the activity; no child views are created.
     */
    public FormCellView(Context context) {
        super(context);

        this.ctx = (BaseActivity) context;
    }

    /**
     * All widgets are created first, then each type block adjusts input type and visibility on
     * views that already exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    public FormCellView(String title, String placeholder, int type, Context context) {
        super(context);

        this.ctx = (BaseActivity) context;

        this.cellPlaceHolder = placeholder;
        this.cellType = type;
        this.cellError = "";

        this.setOrientation(VERTICAL);

        this.mainLabel = GlobalFunctions.createLabel(this.ctx, "", LabelStyle.STANDARD);
        this.mainLabel.setClickable(false);

        this.mainLabel.setPadding(GlobalFunctions.getDIP(this.ctx, 4), 0, 0, 0);

        this.errorLabel = GlobalFunctions.createLabel(this.ctx, "", LabelStyle.ERROR);
        this.errorLabel.setClickable(false);

        this.errorLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.errorLabel.setVisibility(View.GONE);
        this.errorLabel.setPadding(GlobalFunctions.getDIP(this.ctx, 12), GlobalFunctions.getDIP(this.ctx, 10), 0,
                GlobalFunctions.getDIP(this.ctx, 5));

        // Shown only for check and privacy rows, where it carries the placeholder text in place of
        // the hidden text field.
        this.descriptionLabel = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
        this.descriptionLabel.setPadding(GlobalFunctions.getDIP(this.ctx, 4), 0, 0, 0);
        this.descriptionLabel.setVisibility(View.GONE);

        this.textField = GlobalFunctions.createEditText(context, "", EditTextStyle.BACKGROUNDLESS);
        this.textField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.textField.setPadding(GlobalFunctions.getDIP(this.ctx, 4), 0, 0, 0);
        this.textField.setMinHeight(GlobalFunctions.getDIP(this.ctx, 55));
        // Returning false leaves the keyboard action unhandled here, so the action set by
        // makeFieldNext or makeFieldDone gets the platform's default handling.
        this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        this.switchButton = new CheckBox(this.ctx);
        this.switchButton.setVisibility(View.GONE);

        // Hidden unless the type is CELL_TYPE_PRIVACY; tapping it opens the privacy statement page
        // through an ACTION_VIEW intent.
        Button privacyButton = GlobalFunctions.createButton(this.ctx, this.getResources().getString(R.string.table_description_privacy), ButtonStyle.TEXT);

        privacyButton.setVisibility(View.GONE);
        privacyButton.setPadding(GlobalFunctions.getDIP(this.ctx,10),0,0,0);
        privacyButton.setGravity(Gravity.LEFT);
        privacyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/privacy-statement"));
                getContext().startActivity(intent);
            }
        });

        if (this.cellType == CELL_TYPE_LABEL_CAPS)
            this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (this.cellType == CELL_TYPE_LABEL_NO_CAPS)
            this.textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

        if (this.cellType == CELL_TYPE_MULTILINE) {
            this.textField.setSingleLine(false);
            this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        if (this.cellType == CELL_TYPE_PASSWORD) {
            this.textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            this.textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if (this.cellType == CELL_TYPE_COMBO) {
            // TYPE_NULL stops the soft keyboard from opening while the field stays focusable, so a
            // tap moves focus and fires the listener below.
            this.textField.setInputType(InputType.TYPE_NULL);
            this.textField.setFocusable(true);

            // On gaining focus, the selector receives several inputs: the cell data as choices,
            // the index of the current text among them (-1 when the text is not one of them), the
            // form as delegate, the placeholder as title and the others flag. The text field is
            // registered with the form before the selector fragment is shown.
            this.textField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + title);

                    // Prepare the dropdown
                    ElementSelectorFragment elf = new ElementSelectorFragment();
                    elf.setElements((ArrayList<String>) this.getCellData());
                    elf.setOriginalIndex(((ArrayList<String>) this.getCellData()).indexOf(this.textField.getText().toString()));
                    elf.setDelegate(this.ownerForm);
                    elf.setTitleString(this.cellPlaceHolder);
                    elf.setOthersShown(isOthersShown());

                    // Save the focused text field for later
                    ownerForm.setEditedTextField(this.textField);

                    // Show the dropdown
                    ctx.switchFragment(elf, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            });
        }

        // Check and privacy rows swap the text field for the description and check box.
        if ((this.cellType == CELL_TYPE_CHECK) || (this.cellType == CELL_TYPE_PRIVACY)) {
            this.descriptionLabel.setVisibility(View.VISIBLE);
            this.descriptionLabel.setText(this.cellPlaceHolder);

            this.switchButton.setVisibility(View.VISIBLE);
            this.textField.setVisibility(View.GONE);
        }

        if (this.cellType == CELL_TYPE_PRIVACY) {
            privacyButton.setVisibility(View.VISIBLE);
        }

        if (this.cellType == CELL_TYPE_COMPLEX) {
            this.textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        }

        if (this.cellType == CELL_TYPE_EMAIL) {
            this.textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }

        this.mainLabel.setTypeface(GlobalFunctions.getRobotoFont(this.ctx, Typeface.BOLD));
        this.textField.setTypeface(GlobalFunctions.getMainFont(this.ctx));
        this.errorLabel.setTypeface(GlobalFunctions.getRobotoFont(this.ctx, Typeface.BOLD));

        this.errorLabel.setTextSize(16);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Text field and description each take weight 1 at zero width, so whichever is visible
        // fills the row beside the 44 dp check box.
        LinearLayout switchLayout = GlobalFunctions.createHorizontalLayout(this.getContext());
        switchLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        switchLayout.setGravity(Gravity.CENTER);
        switchLayout.addView(this.textField,
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 1.0));
        switchLayout.addView(this.descriptionLabel,
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 1.0));
        switchLayout.addView(this.switchButton,
                new LayoutParams(GlobalFunctions.getDIP(this.getContext(), 44), GlobalFunctions.getDIP(this.getContext(), 44)));

        this.mainLabel.setText(title);
        this.textField.setHint(this.cellPlaceHolder);
        this.errorLabel.setText(this.cellError);

        // Title, input row and privacy button sit in this box; the error label is added to the row
        // itself first, so it appears above the box.
        LinearLayout container = new LinearLayout(this.ctx);
        container.setPadding(GlobalFunctions.getDIP(this.ctx, 8), 0, GlobalFunctions.getDIP(this.ctx, 8), 0);
        container.setOrientation(VERTICAL);
        container.setBackgroundColor(GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_cell_background_idle));
        container.addView(this.mainLabel);
        container.addView(switchLayout);
        container.addView(privacyButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.addView(this.errorLabel);
        this.addView(container);
    }

    public void setOwnerForm(FormScrollView form) {
        this.ownerForm = form;
    }

    private boolean isOthersShown() {
        return isOthersShown;
    }

    public void setOthersShown(boolean others) {
        this.isOthersShown = others;
    }

    private Object getCellData() {
        return cellData;
    }

    public void setCellData(Object data) {
        this.cellData = data;
    }

    /**
     * A non-empty message shows the error label; an empty one clears and hides it.
     */
    public void setCellError(String error) {
        if (!error.equalsIgnoreCase("")) {
            this.errorLabel.setVisibility(View.VISIBLE);
            this.cellError = error;
            this.errorLabel.setText(error);
        } else {
            this.errorLabel.setText(error);
            this.errorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Any size except 4 resizes the error text; 4 hides the label and leaves its size unchanged.
     */
    public void setCellErrorSize(int errorSize) {
        if (errorSize != 4)
            this.errorLabel.setTextSize(errorSize);
        else
            this.errorLabel.setVisibility(View.GONE);
    }

    /**
     * Only hides labels in compact mode; nothing here shows them again otherwise.
     */
    public void updateFormState() {
        if (this.ownerForm.isCompact()) {
            this.mainLabel.setVisibility(View.GONE);
            this.errorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Text types return the field's text, check and privacy types return YES or NO from the check
     * box, and complex or unknown types return the empty string.
     */
    public String obtainValue() {
        if ((this.cellType == CELL_TYPE_LABEL_CAPS) || (this.cellType == CELL_TYPE_LABEL_NO_CAPS)
                || (this.cellType == CELL_TYPE_PASSWORD) || (this.cellType == CELL_TYPE_COMBO)
                || (this.cellType == CELL_TYPE_EMAIL) || (this.cellType == CELL_TYPE_MULTILINE))
            return this.textField.getText().toString();
        else if ((this.cellType == CELL_TYPE_CHECK) || (this.cellType == CELL_TYPE_PRIVACY)) {
            if (this.switchButton.isChecked())
                return "YES";
            else
                return "NO";
        } else
            return "";
    }

    /**
     * Accepts the strings obtainValue returns: check rows are checked only by exactly YES, so yes
     * or any other text unchecks them; complex rows ignore the call.
     */
    public void setValue(String value) {
        if ((this.cellType == CELL_TYPE_LABEL_CAPS) || (this.cellType == CELL_TYPE_LABEL_NO_CAPS)
                || (this.cellType == CELL_TYPE_PASSWORD) || (this.cellType == CELL_TYPE_COMBO)
                || (this.cellType == CELL_TYPE_EMAIL) || (this.cellType == CELL_TYPE_MULTILINE))
            this.textField.setText(value);

        if ((this.cellType == CELL_TYPE_CHECK) || (this.cellType == CELL_TYPE_PRIVACY)) {
            this.switchButton.setChecked(value.equals("YES"));
        }
    }

    /**
     * True for the six text-entry types; complex rows report false though they show a text field.
     */
    public boolean isEditableTextField() {
        return (this.cellType == CELL_TYPE_EMAIL || this.cellType == CELL_TYPE_PASSWORD || this.cellType == CELL_TYPE_LABEL_CAPS ||
                this.cellType == CELL_TYPE_LABEL_NO_CAPS || this.cellType == CELL_TYPE_MULTILINE || this.cellType == CELL_TYPE_COMBO);
    }

    /**
     * Sets the keyboard action key; because the editor listener returns false, pressing it gets
     * the default Next or Done behaviour.
     */
    public void makeFieldNext() {
        this.textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void makeFieldDone() {
        this.textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

}
