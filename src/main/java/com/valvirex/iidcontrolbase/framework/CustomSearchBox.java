/*
 * Implements a search bar: a padded row holding a loupe image, a single-line text field and a
 * delete button, with a Cancel text button next to the row. Focus on the field shows Cancel and
 * losing focus hides it. setEditMode shows or hides the keyboard and requests or clears focus,
 * while setLayoutItems sets the visibility of the delete and Cancel buttons. onMeasure caps the
 * height at 44dp and sizes the loupe and delete button as squares that fit inside the row's
 * padding. setText raises the ignoreChange flag that text watchers read, so programmatic text can
 * be told apart from typing.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.model.PaddedButton;

public class CustomSearchBox extends LinearLayout {
    private LinearLayout layout;
    private EditText     field;
    private ImageView    image;
    private PaddedButton deleteButton;
    private Button       cancel;
    /**
     * True only while setText is writing to the field.
     */
    private boolean      ignoreChange;
    private boolean      inEditMode;
    private final int     minHeight= 44;
    private final boolean downPressed= true;

    /**
     * One params object is shared by the loupe and the delete button, so each measure pass resizes
     * both at once.
     */
    private final ViewGroup.LayoutParams buttonsLayout;
    private final ViewGroup.LayoutParams cancelLayout;
    private final Context ctx;

    /**
     * Builds the box out of edit mode, as the two-argument constructor does with false.
     */
    public CustomSearchBox(Context ctx)
    {
        this(ctx, false);
    }

    public CustomSearchBox(Context ctx, boolean inEditMode)
    {
        super(ctx);
        this.ctx= ctx;
        buttonsLayout= new LinearLayout.LayoutParams(0,0);
        cancelLayout= new LinearLayout.LayoutParams(0,0);
        layout= GlobalFunctions.createHorizontalLayout(ctx);
        layout.setBackground(new CustomSearchBoxBackgroundDrawable(ctx, GlobalFunctions.colorForAttribute(ctx, R.attr.color_search_background)));
        layout.setPadding(GlobalFunctions.getDIP(ctx,10), GlobalFunctions.getDIP(ctx,8), GlobalFunctions.getDIP(ctx,10), GlobalFunctions.getDIP(ctx,8));
        layout.setBaselineAligned(false);

        field= GlobalFunctions.createEditText(ctx,"",EditTextStyle.BACKGROUNDLESS);
        field.setMaxLines(1);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Cancel is visible exactly while the field has focus.
                if (hasFocus)
                    cancel.setVisibility(View.VISIBLE);
                else
                    cancel.setVisibility(View.GONE);
            }
        });

        image= new ImageView(ctx);
        image.setBackgroundResource(R.drawable.loupe);

        int padding= GlobalFunctions.getDIP(ctx, 4);
        deleteButton= GlobalFunctions.createButtonWithImage(ctx, R.drawable.delete_text);
        deleteButton.setImagePadding(padding, padding, padding, padding);
        deleteButton.addViewToIgnore(field);
        if (ctx instanceof BaseActivity)
            ((BaseActivity)ctx).addIgnorableView(deleteButton);

        deleteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Goes through the field directly with ignoreChange false, so watchers see the
                // cleared text as a user edit (an empty string).
                field.setText("");
            }
        });

        cancel= GlobalFunctions.createButton(ctx,getResources().getString(R.string.cancel_string), ButtonStyle.TEXT);
        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setEditMode(false);
            }
        });

        // Runs before the children are added; with false it hides the delete and Cancel buttons
        // from the start.
        setEditMode(inEditMode);
        // The row takes all width left over (weight 1) after Cancel's wrapped width.
        LinearLayout.LayoutParams lpLayout= new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams lpField= new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1);

        setOrientation(HORIZONTAL);
        layout.addView(image);
        layout.addView(field,lpField);
        layout.addView(deleteButton);
        addView(layout,lpLayout);
        addView(cancel);

    }

    public boolean ignoreChange()
    {
        return ignoreChange;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: an AT_MOST height of 200px at density 2 gives min(200, 88) = 88px; subtracting
        // the row's 8dp top and bottom padding (32px) and no own padding gives hTotal 56, so the
        // loupe and delete button are 56x56px. EXACTLY or UNSPECIFIED sizes are used unchanged.
        if (specMode == MeasureSpec.AT_MOST)
            specSize= Math.min(specSize, GlobalFunctions.getDIP(getContext(), 44));
        int hTotal= specSize - this.getPaddingTop() - this.getPaddingBottom() - layout.getPaddingTop() - layout.getPaddingBottom();

        buttonsLayout.width= hTotal;
        buttonsLayout.height= hTotal;
        cancelLayout.width = LayoutParams.WRAP_CONTENT;
        cancelLayout.height= specSize - this.getPaddingTop() - this.getPaddingBottom();

        image.setLayoutParams(buttonsLayout);
        deleteButton.setLayoutParams(buttonsLayout);
        cancel.setLayoutParams(cancelLayout);

        // The child measure always sees an exact height, the capped one.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY));
    }

    public void setDeleteButton(boolean isVisible)
    {
        deleteButton.setVisibility(isVisible ? VISIBLE:GONE);
    }

    /**
     * In edit mode the delete button is shown only for non-empty text and otherwise keeps its
     * current visibility; Cancel is hidden in both modes and reappears only through the focus
     * listener.
     */
    public void setLayoutItems()
    {
        if (inEditMode)
        {
            if (!field.getText().toString().equals(""))
                deleteButton.setVisibility(VISIBLE);
            cancel.setVisibility(GONE);
        } else
        {
            deleteButton.setVisibility(GONE);
            cancel.setVisibility(GONE);
        }
    }

    public void setText(String text)
    {
        ignoreChange= true;
        field.setText(text);
        ignoreChange= false;
    }

    public void setHint(String hint)
    {
        field.setHint(hint);
    }

    public void addTextChangedListener(TextWatcher watcher)
    {
        field.addTextChangedListener(watcher);
    }

    /**
     * Converts the search field to and from edit mode
     *
     * @param editMode TRUE to make the field editable with keyboard; FALSE to only show the magnifying glass
     */
    public void setEditMode(boolean editMode)
    {
        // Entering edit mode asks for the keyboard and focuses the field, which shows Cancel
        // through the focus listener; leaving hides the keyboard for this window and clears focus,
        // which hides Cancel. requestLayout then re-runs onMeasure.
        this.inEditMode= editMode;
        setLayoutItems();

        InputMethodManager inputManager= (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inEditMode)
        {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            field.requestFocus();
        } else
        {
            inputManager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
            field.clearFocus();
        }
        requestLayout();
    }
}
