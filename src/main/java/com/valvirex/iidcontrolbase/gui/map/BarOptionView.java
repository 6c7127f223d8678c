/*
 * A vertical bar with a toolbar tab on top and a centered arrow button below it, which slides the
 * tab up out of sight and back. Showing the tab starts a ten-second Handler countdown that hides
 * it again, and resetHideCount restarts that countdown. Hiding sets a negative top margin equal to
 * the tab's height, so only the arrow row stays on screen. The listener is told at the end of each
 * slide animation. Buttons passed to addButton are kept in three parallel lists, and the tab is
 * rebuilt from those lists on every addition.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.util.ArrayList;

public class BarOptionView extends LinearLayout {

    private Button showTabButton;
    private Handler hideTabHandler;
    /**
     * Starts true with no countdown armed, so the tab stays visible until the user hides it or a
     * timer is started by showTab or resetHideCount.
     */
    private boolean tabIsShown;
    ToolBarView tab;
    private ArrayList<Button> buttonsList;
    private ArrayList<Integer> buttonWidths;
    private ArrayList<Integer> butttonHeight;
    private BarOptionViewListener barListener;

    /**
     * Runs only while a countdown is armed and the tab is still shown. hideTab nulls the handler,
     * so a stale post after a manual hide does nothing.
     */
    private final Runnable hideTabRunnable = new Runnable() {
        public void run() {
            if(hideTabHandler != null && tabIsShown == true) {
                hideTab();
            }
        }
    };

    public interface BarOptionViewListener {
        void didRetract();
        void didExtend();
    }

    private final Context ctx;

    public BarOptionView(Context context) {
        super(context);
        ctx = context;
        init();
    }

    /**
     * The bar's layout params must be FrameLayout.LayoutParams, because hideTab and showTab cast
     * getLayoutParams to that type to move the bar through its margins.
     */
    public BarOptionView(Context context, FrameLayout.LayoutParams layoutParams) {
        super(context);
        ctx = context;
        this.setLayoutParams(layoutParams);
        init();
    }

    public void setBarListener(BarOptionViewListener barListener) {
        this.barListener = barListener;
    }

    private void init() {
        tabIsShown = true;
        this.setOrientation(VERTICAL);
        buttonsList = new ArrayList<Button>();
        buttonWidths = new ArrayList<Integer>();
        butttonHeight = new ArrayList<Integer>();

        showTabButton = GlobalFunctions.createButtonWithImage(ctx, R.drawable.map_arrow_up);
        tab = GlobalFunctions.createToolBarView(ctx);
        tab.setClickable(true);
        tab.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout showTabLayout = GlobalFunctions.createHorizontalLayout(ctx);
        showTabLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View emptyLeftView = new View(ctx);
        emptyLeftView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View emptyRightView = new View(ctx);
        emptyRightView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // The context must be a BaseActivity. Non-phone models get a 140x75 dip arrow button, and
        // phones get 100x50 dip.
        if (((BaseActivity) ctx).getModel() != BaseModel.PHONE)
            showTabButton.setLayoutParams(new LayoutParams(GlobalFunctions.getDIP(ctx, 140), GlobalFunctions.getDIP(ctx, 75)));
        else
            showTabButton.setLayoutParams(new LayoutParams(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 50)));

        showTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tabIsShown == false) {
                    showTab();
                } else {
                    // The pending auto-hide is cancelled before hiding by hand, so it cannot run
                    // hideTab a second time later.
                    if(hideTabHandler != null) {
                        hideTabHandler.removeCallbacks(hideTabRunnable);
                    }
                    hideTab();
                }
            }
        });

        // The tab is added above the arrow row, so pulling the bar up by the tab's height leaves
        // the arrow row at the top edge.
        this.addView(tab);
        showTabLayout.addView(emptyLeftView);
        showTabLayout.addView(showTabButton);
        showTabLayout.addView(emptyRightView);
        this.addView(showTabLayout);

    }

    private void hideTab() {
        tabIsShown = false;
        hideTabHandler = null;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
        // getHeight is zero before the first layout pass, so hiding that early moves nothing and
        // animates over zero distance.
        int tabHeight = tab.getHeight();
        this.getHeight();
        int tabPosition = -tabHeight;
        // Example: with a 120 px tab, the top margin becomes -120 and the bottom margin 120. The
        // bar shifts up 120 px, which hides exactly the tab.
        lp.setMargins(0, tabPosition, 0, tabHeight);
        this.setLayoutParams(lp);

        // The margin change moves the bar at once. The animation then starts from the old position
        // (tab height lower) and slides to the new one, and fill-after keeps the final frame.
        TranslateAnimation animate = new TranslateAnimation(0, 0, tab.getHeight(), 0);
        animate.setFillEnabled(true);
        animate.setFillAfter(true);
        animate.setDuration(500);
        this.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The arrow switches to point down and is dimmed to 20% opacity only after the
                // slide finishes, and didRetract fires at the same moment.
                showTabButton.setBackgroundResource(R.drawable.map_arrow_down);
                showTabButton.setAlpha(0.2f);
                if(barListener != null) {
                    barListener.didRetract();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showTab() {
        tabIsShown = true;

        // This mirrors hideTab: the top margin goes back to 0, and the animation starts one tab
        // height higher, so the tab appears to slide down into place.
        TranslateAnimation animate = new TranslateAnimation(0, 0, -tab.getHeight(), 0);
        animate.setFillEnabled(true);
        animate.setFillAfter(true);
        animate.setDuration(500);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
        // The bottom margin stays at the tab's height in both states. Only the top margin changes
        // between showing and hiding.
        lp.setMargins(0, 0, 0, tab.getHeight());
        this.setLayoutParams(lp);

        this.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showTabButton.setBackgroundResource(R.drawable.map_arrow_up);
                showTabButton.setAlpha(1);
                if(barListener != null) {
                    barListener.didExtend();
                }
             }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The old callback is removed before a new Handler is made, so only one ten-second (10000
        // ms) auto-hide is pending at a time.
        if(hideTabHandler != null) {
            hideTabHandler.removeCallbacks(hideTabRunnable);
        }
        hideTabHandler = new Handler();
        hideTabHandler.postDelayed(hideTabRunnable, 10000);
    }

    /**
     * Restarts the ten-second countdown, for example after user activity. Called while the tab is
     * hidden, it still arms a timer, but the runnable's tabIsShown check makes it do nothing.
     */
    public void resetHideCount() {
        if(hideTabHandler != null) {
            hideTabHandler.removeCallbacks(hideTabRunnable);
        }

        hideTabHandler = new Handler();
        hideTabHandler.postDelayed(hideTabRunnable, 10000);
    }

    public void addButton(Button newButton) {
        // Appends the button at the end with a default size of 32x32 dip.
        addButton(newButton, -1, GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
    }

    /**
     * An index of -1 appends. Any other index inserts into all three lists at the same place,
     * which keeps button, width and height aligned. An index outside 0..size makes ArrayList
     * throw.
     */
    public void addButton(Button newButton, int index, int width, int height) {
        int padding = GlobalFunctions.getDIP(ctx, 10);
        newButton.setPadding(padding, padding, padding, padding);

        if(index == -1) {
            buttonsList.add(newButton);
            buttonWidths.add(width);
            butttonHeight.add(height);
        } else {
            buttonsList.add(index, newButton);
            buttonWidths.add(index, width);
            butttonHeight.add(index, height);
        }

        // The tab is emptied and refilled from the whole list on every call, so the tab's order
        // always follows buttonsList.
        initTab();

        for (int i = 0; i < buttonsList.size(); i++) {
            Button button = buttonsList.get(i);
            // Buttons with non-empty text go in as text buttons. Buttons without text go in as
            // image buttons, using their stored width and height and the same 10 dip padding.
            if(button.getText() != null && button.getText().length() > 0) {
                tab.addButton(button);
            } else {
                tab.addImageButton(button, buttonWidths.get(i), butttonHeight.get(i), padding);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The visibility is passed on to the tab and the arrow button so they follow the bar
        // itself.
        tab.setVisibility(visibility);
        showTabButton.setVisibility(visibility);
    }

    /**
     * Only the lists are cleared. The tab keeps showing its current buttons until the next
     * addButton call rebuilds it.
     */
    public void removeAllButtons() {
        buttonsList.clear();
        buttonWidths.clear();
        butttonHeight.clear();
    }

    private void initTab() {
        tab.removeAllViews();

    }

}
