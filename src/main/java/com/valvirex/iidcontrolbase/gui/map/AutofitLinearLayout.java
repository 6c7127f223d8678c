/*
 * A LinearLayout that holds back the children passed to addView and, on every layout pass, shares
 * them out over one or two 40dp rows. The rows sit centred between two equally weighted spacer
 * views, and setButton can place a 70dp button in front of them. init builds this nested structure
 * once, and setButton rebuilds the direct children around it. onLayout calls redraw before the
 * superclass lays out, so the rows are refilled from the children's latest measured widths.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

public class AutofitLinearLayout extends LinearLayout {

    Button button;
    public AutofitLinearLayout(Context context) {
        super(context);

        init();
    }

    LinearLayout mainWarningLayout;
    LinearLayout [] subLayout;
    ArrayList<View> childs;

    /**
     * Must run before addView or redraw, because both use childs and subLayout. The two spacers
     * share weight 1 each, which keeps the vertical block of rows centred horizontally.
     */
    public void init(){
        childs = new ArrayList<View>();

        isRedrawing = false;


        mainWarningLayout = GlobalFunctions.createHorizontalLayout(this.getContext());
        mainWarningLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        View v = new View(this.getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(0,GlobalFunctions.getDIP(getContext(),40),1));
        View v2 = new View(this.getContext());
        v2.setLayoutParams(new LinearLayout.LayoutParams(0,GlobalFunctions.getDIP(getContext(),40),1));

        LinearLayout warningLayout = GlobalFunctions.createVerticalLayout(this.getContext());
        warningLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        subLayout = new LinearLayout[2];
        subLayout[0] = GlobalFunctions.createHorizontalLayout(this.getContext());
        subLayout[0].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(),40)));
        subLayout[1] = GlobalFunctions.createHorizontalLayout(this.getContext());
        subLayout[1].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(),40)));

        warningLayout.addView(subLayout[0]);
        warningLayout.addView(subLayout[1]);

        mainWarningLayout.addView(v);
        mainWarningLayout.addView(warningLayout);
        mainWarningLayout.addView(v2);

        // super.addView is needed here because this class's addView only records a child and never
        // attaches it.
        super.addView(mainWarningLayout);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){

        // Runs redraw first so the children are already placed in their rows when the superclass
        // positions them.
        redraw();
        super.onLayout(changed,l,t,r,b);
    }

    boolean isRedrawing;

    // Children are collected and distributed over the sub layouts in redraw()
    @Override
    public void addView(View v){
        // A child passed here is only stored and is not shown until redraw puts it into a row.
        // Only this one-argument overload is redirected.
        childs.add(v);

    }


    public void setButton(Button b){
        // Clearing and re-adding mainWarningLayout drops any earlier button. Index 0 then places
        // the new button before the rows.
        super.removeAllViews();
        super.addView(mainWarningLayout);
        button = b;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getContext(),70),GlobalFunctions.getDIP(getContext(),70));
        lp.setMargins(GlobalFunctions.getDIP(getContext(),5),GlobalFunctions.getDIP(getContext(),5),GlobalFunctions.getDIP(getContext(),5),GlobalFunctions.getDIP(getContext(),5));
        button.setLayoutParams(lp);
        super.addView(button,0);
    }

    public void redraw(){

        // Each child is detached from its old row first, because a view that still has a parent
        // cannot be added to another.
        subLayout[0].removeAllViews();
        subLayout[1].removeAllViews();
        // Before the first measure, or with no children, the rows are left empty.
        if(getMeasuredWidth() == 0 || childs.isEmpty()){
            return;
        }
        float totalSize = 0;
        for(View v : childs){
            totalSize += v.getMeasuredWidth();
        }
        // Worked example: with a measured width of 1000 px and 80dp = 80 px, the divisor is 920.
        // Children totalling 1200 px give floor(1.30)+1 = 2 rows, while 500 px gives 0+1 = 1 row.
        // The Math.min caps the result at 2.
        int nbrSubLayout = Math.min((int) Math.floor(totalSize /(getMeasuredWidth() - GlobalFunctions.getDIP(getContext(), 80)))+1, 2);

        int child = 0;
        for(int j =0; j < nbrSubLayout;j++) {
            // A single row takes up to 6 children and two rows take 3 each, so at most 6 are
            // shown. With 8 children in two rows, indices 0–2 and 3–5 are placed and 6–7 are left
            // out.
            for (int i = 0; i < (nbrSubLayout==1?6:3); i++) {
                subLayout[j].addView(childs.get(child));
                child++;
                // Returns as soon as the list runs out, so childs.get is never called past the
                // end.
                if (childs.size() <= child) {
                    return;
                }
            }
        }


    }


}
