/*
 * Lays out a row of toolbar buttons across the full width. By default each button gets equal
 * weight, so the buttons share the width evenly. In centered mode, buttons keep their natural
 * width, and weighted empty filler views split the leftover space. Image buttons are wrapped in
 * their own weighted row that centres a fixed-size button between two spacers. The centered flag
 * is set once at construction and read by the add and clear methods.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ToolBarView extends LinearLayout {
    private Context ctx;
    private boolean isCentered = false;

    public ToolBarView(Context ctx) {
        super(ctx);
        init(ctx, false);
    }

    public ToolBarView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx, false);
    }

    public ToolBarView(Context ctx, boolean isCentered) {
        super(ctx);
        init(ctx, isCentered);
    }

    private void init(Context ctx, boolean isCentered) {
        this.ctx = ctx;
        this.isCentered = isCentered;
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The leading filler keeps the first button off the left edge.
        if (isCentered)
            addFillerView();
    }

    public void addButton(Button button_) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        // In centered mode, the equal-weight params are replaced so the button keeps its natural
        // width.
        params = (isCentered) ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) : params;
        button_.setLayoutParams(params);
        button_.setPadding(0, 0, 0, 0);
        this.addView(button_);
        // A trailing filler follows each button, so two buttons give filler, button, filler,
        // button, filler, with three fillers sharing the spare width.
        if (isCentered)
            addFillerView();
    }

    public void addImageButton(Button btnImg_, int spriteWidth_, int spriteHeight_) {
        addImageButton(btnImg_, spriteWidth_, spriteHeight_, 0);
    }

    public void addImageButton(Button btnImg_, int spriteWidth_, int spriteHeight_, int margin) {
        LinearLayout.LayoutParams lp_parent = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

        LinearLayout ll = GlobalFunctions.createHorizontalLayout(ctx);
        ll.setGravity(Gravity.CENTER);
        LinearLayout parent = (LinearLayout) btnImg_.getParent();
        // Detaching first lets addView accept the button, but this clears every child of the old
        // parent.
        if (parent != null) parent.removeAllViews();
        LinearLayout.LayoutParams lp_child = new LinearLayout.LayoutParams(spriteWidth_, spriteHeight_);
        // The margins go on the wrapper row, not on the button itself.
        lp_parent.setMargins(margin, margin, margin, margin);

        // Button centered between two equally weighted spacers
        ll.addView(new View(ctx), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        ll.addView(btnImg_, lp_child);
        ll.addView(new View(ctx), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        this.addView(ll, lp_parent);
    }

    public void removeAllButtons() {
        // This also removes the fillers, so a centered bar gets its leading filler back.
        this.removeAllViews();
        if (isCentered)
            addFillerView();
    }

    private void addFillerView() {
        View filler = new View(ctx);
        filler.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        this.addView(filler);
    }
}
