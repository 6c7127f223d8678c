/*
 * Builds an alert dialog whose body is put together in code: a centred title row, a message in a
 * scroll view capped at 250 dip, and a footer with a single OK button that dismisses the dialog. A
 * view passed to setView is only stored. create() builds the body, places that view between the
 * message and the footer, and hands the whole layout to the parent builder. So setView must be
 * called before create(), and the OK button exists only once create() has run. The dialog
 * reference kept by create() is what closeDialog() later dismisses.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.AlertDialog;
import android.content.Context;
import androidx.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class CustomAlertDialog extends AlertDialog.Builder
{
    Context context;
    String message;
    String title;
    /**
     * Set by create() and cleared by closeDialog(); null means no dialog from this builder is
     * open.
     */
    AlertDialog dialog;
    /**
     * Extra content given through setView; stays null when none was given.
     */
    View view;
    /**
     * Created inside createInfoView, so it is null until create() has been called.
     */
    Button okButton;

    public CustomAlertDialog(Context p_context, String p_title, String p_message)
    {
        super(p_context);
        context = p_context;
        title = p_title;
        message = p_message;
        this.setInverseBackgroundForced(GlobalFunctions.useLightDisplayMode());        //pour la gestion du mode LM
    }


    /**
     * Returns null before create(); each create() call builds a new button and replaces the one
     * held here.
     */
    public Button getOkButton()
    {
        return okButton;
    }

    @NonNull
    @Override
    public AlertDialog create()
    {
        LinearLayout mainLayout = createInfoView(title, message);
        if(view != null)
        {
            // Index 2 comes after the header row and the scroll view, so the extra content sits
            // just above the OK footer.
            mainLayout.addView(view,2);
        }
        // Calls the parent's setView directly, because this class's own setView only records the
        // view and would not attach the layout.
        super.setView(mainLayout);
        this.dialog = super.create();
        // Applied to the created dialog before it is shown; the title is drawn as a label inside
        // the body instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return this.dialog;
    }

    @NonNull
    @Override
    public AlertDialog.Builder setView(View _view)
    {
        // Only stores the view, so it takes effect on the next create() call; a call made after
        // create() does not change a dialog that is already built.
        this.view = _view;
        return this;
    }




    /**
     * La méthode qui crée la vue qui contient le titre et le message
     */
    private LinearLayout createInfoView(String keyName, String description)
    {
        LinearLayout mainLayout = GlobalFunctions.createHorizontalLayout(this.context);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = GlobalFunctions.createVerticalLayout(this.context);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(GlobalFunctions.getDIP(this.context, 15),0,GlobalFunctions.getDIP(this.context, 15),0);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setPadding(GlobalFunctions.getDIP(this.context, 30),0,GlobalFunctions.getDIP(this.context, 30),0);

        LinearLayout valueHLayout = GlobalFunctions.createHorizontalLayout(this.context);
        valueHLayout.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.FILL, GlobalFunctions.FILL));

        LinearLayout footerHLayout = GlobalFunctions.createHorizontalLayout(this.context);
        LinearLayout headerHLayout = GlobalFunctions.createHorizontalLayout(this.context);
        footerHLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.context, 90)));
        headerHLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.context, 50)));
        TextView keyNameLabel = GlobalFunctions.createLabel(this.context, 30, Gravity.CENTER, keyName);
        keyNameLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView valueKeyLabel = GlobalFunctions.createLabel(this.context, 20, Gravity.START, description);
        LinearLayout.LayoutParams LLparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        valueKeyLabel.setLayoutParams(LLparams);

        okButton = new Button(this.context);

        // Each filler has zero width and weight 1, so one filler on each side splits the free
        // space equally and centres the OK button; the header pair centres the title the same way.
        View footerRightFiller = createFiller();
        View footerLeftFiller = createFiller();

        View headerRightFiller = createFiller();
        View headerLeftFiller = createFiller();

        // Takes the width left over after the message label, so the label keeps its natural width
        // against the start edge.
        View contentFiller = createFiller();

        TextView textLeft = new TextView(this.context);
        TextView textRight = new TextView(this.context);
        textLeft.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(this.context, 1), 1.0f));
        textRight.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(this.context, 1), 1.0f));

        //OnClick du bouton OK, fermeture de la vue
        okButton.setGravity(Gravity.CENTER_HORIZONTAL);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed " + "ok");
                closeDialog();
            }
        });

        okButton.setBackground(this.context.getResources().getDrawable(R.drawable.startech_validate_button_enable));
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.context, 60), GlobalFunctions.getDIP(this.context, 60));
        params1.setMargins(0, GlobalFunctions.getDIP(this.context, 20), 0, GlobalFunctions.getDIP(this.context, 25));
        okButton.setLayoutParams(params1);

        footerHLayout.addView(footerLeftFiller);
        footerHLayout.addView(okButton);
        footerHLayout.addView(footerRightFiller);

        headerHLayout.addView(headerLeftFiller);
        headerHLayout.addView(keyNameLabel);
        headerHLayout.addView(headerRightFiller);

        valueHLayout.addView(valueKeyLabel);
        valueHLayout.addView(contentFiller);

        ScrollView scrollView = new ScrollView(this.context)
        {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Replaces whatever height the parent offers with an AT_MOST limit of 250 dip, so
                // a short message keeps its own height while a longer one stops growing and
                // scrolls.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(GlobalFunctions.getDIP(context,250), MeasureSpec.AT_MOST));
            }
        };

        scrollView.setScrollbarFadingEnabled(true);
        scrollView.addView(valueHLayout);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.context,300)));
        scrollView.setPadding(0,GlobalFunctions.getDIP(this.context, 25),0,GlobalFunctions.getDIP(this.context, 25));

        linearLayout.addView(headerHLayout);
        linearLayout.addView(scrollView);
        linearLayout.addView(footerHLayout);

        return linearLayout;
    }




    /**
     * La méthode fermant la boite de dialogue
     *
     */
    public void closeDialog()
    {
        // The null check makes repeat calls, such as a second OK tap, do nothing; it also returns
        // quietly when create() was never called.
        if(dialog != null)
        {
            this.dialog.dismiss();
            dialog = null;
        }
    }

    public View createFiller()
    {
        View view = new View(this.context);
        // With zero width and weight 1, the filler's size comes only from the free space shared
        // among its weighted siblings.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
        view.setLayoutParams(params);
        return view;
    }

}
