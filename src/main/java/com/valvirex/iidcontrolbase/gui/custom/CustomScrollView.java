/*
 * Shows a block of text in a TextView whose number of visible lines is fitted to the screen
 * height, and opens the activity's HUD in USER_TASK mode with the given listener when it is built.
 * The line count is known only after layout, so the constructor posts a task that stores the total
 * and then runs dynamicDialog. dynamicDialog grows the visible height one line at a time up to a
 * bound, and records whether the bound was reached and how many lines have been scrolled past.
 * adjustScroll uses those values to jump to the end of the text in portrait.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

/**
 * Texte défilant dont le nombre de lignes visibles s'adapte à la hauteur de l'écran
 */
public class CustomScrollView extends TextView implements CustomViewDialogInterface
{
    private float topVisibleNbreLignes;
    private DisplayMetrics displayMetrics;
    private float nbreLignesTotal;
    private float augmentationDIP;
    private int nbreLignesVisible;
    private TextView scrollView;
    /**
     * Set when the text no longer fits under the height bound; adjustScroll acts only when this is
     * true.
     */
    private boolean isDialogFullScreen = false;
    private BaseActivity context;

    public CustomScrollView(Context ctx, GapProtocolListener listener, String text)
    {
        super(ctx);
        context = (BaseActivity) ctx;
        View view  = View.inflate(ctx, R.layout.scrollview, null);
        ScrollView svroot = (ScrollView) view;
        scrollView = (TextView) view.findViewById(R.id.textView11);
        scrollView.setMovementMethod(new ScrollingMovementMethod());
        scrollView.setText(text);
        scrollView.setClickable(false);
        scrollView.setTextColor(GlobalFunctions.colorForText());
        scrollView.setPadding(GlobalFunctions.getDIP(context,20), GlobalFunctions.getDIP(context,20), 0, 0);
        // Detached from the inflated ScrollView root so the TextView has no parent and can be
        // added elsewhere through the view that dynamicDialog returns.
        svroot.removeView(scrollView);
        context.showHUDWithMode(HUDMode.USER_TASK,listener);
        displayMetrics = context.getResources().getDisplayMetrics();
        scrollView.post(new Runnable()
        {
            public void run()
            {
                int lines = scrollView.getLineCount();
                setNbreLignesTotal(lines);
                dynamicDialog();
            }
        });
    }

    public void setNbreLignesTotal(float nbre)
    {
        nbreLignesTotal = nbre;
    }

    public View dynamicDialog()
    {
        int hauteurInterneDialogDIP = 100;
        nbreLignesVisible = 4;
        float hauteurEcranDIP = displayMetrics.heightPixels / displayMetrics.density;

        if (context.getModel() == BaseModel.PHONE)
        {
            float textSize = 16f;
            scrollView.setTextSize(textSize);
            augmentationDIP = textSize * 1.15f;
            // Each pass adds one line of textSize*1.15 dip while lines remain and the height is
            // within 80% of the screen less 88 dip. On a 640-dip phone the bound is 424 dip and a
            // line is 18.4 dip, so the loop stops at 22 lines and 431.2 dip, and a 30-line text is
            // marked full screen.
            while ((nbreLignesVisible < nbreLignesTotal) && (hauteurInterneDialogDIP <= (hauteurEcranDIP * 0.8) - 88))
            {
                hauteurInterneDialogDIP += augmentationDIP;
                nbreLignesVisible++;
            }
        }
        else
        {
            float textSize = 20f;
            scrollView.setTextSize(textSize);
            augmentationDIP = textSize * 1.15f;
            while ((nbreLignesVisible < nbreLignesTotal) && (hauteurInterneDialogDIP <= (hauteurEcranDIP * 0.8) - 88))
            {
                hauteurInterneDialogDIP += augmentationDIP;
                nbreLignesVisible++;
            }
        }
        isDialogFullScreen = hauteurInterneDialogDIP >= (hauteurEcranDIP * 0.8) - 88;
        scrollView.setMaxLines(nbreLignesVisible);
        // Dividing by densityDpi/160 converts pixels to dip; for example, a scrollY of 184 px at
        // 320 dpi is 92 dip, which is 5 lines of 18.4 dip.
        topVisibleNbreLignes =((float)scrollView.getScrollY() / (getResources().getDisplayMetrics().densityDpi/160f)) / augmentationDIP;
        return scrollView;
    }

    public void adjustScroll()
    {
        // Acts only in portrait, when the text is clipped and fewer lines remain from the top than
        // are visible.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (nbreLignesTotal-topVisibleNbreLignes+1 < nbreLignesVisible && isDialogFullScreen))
        {
            float nbreLignesScroll;
            if (context.getModel() == BaseModel.PHONE)
            {
                nbreLignesScroll = nbreLignesTotal-nbreLignesVisible+1.1f;
            }
            else
            {
                nbreLignesScroll = nbreLignesTotal-nbreLignesVisible+0.45f;
            }
            // Converts lines to pixels: with 30 lines in total and 22 visible on a phone, this
            // gives 9.1 lines, 167.44 dip, and 334 px at 320 dpi after truncation.
            int position = (int)(augmentationDIP*nbreLignesScroll*(getResources().getDisplayMetrics().densityDpi/160f));
            scrollView.setScrollY(position);
            // Run again so topVisibleNbreLignes matches the new scroll position.
            dynamicDialog();
        }
    }

    @Override
    public SizeData calculateSizeWithinBounds(int maxWidth, int maxHeight)
    {
        // Takes all of the space offered, whatever the length of the text.
        return new SizeData(maxWidth, maxHeight);
    }
}
