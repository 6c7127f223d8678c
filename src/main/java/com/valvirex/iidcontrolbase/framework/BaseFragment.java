/*
 * Builds the common frame that every screen fragment shares. onCreateView makes a plain background
 * view and passes it to finalizeFragment, which wraps it under a title bar inside a FrameLayout.
 * That FrameLayout also holds hidden about and settings buttons and two full-size overlays stacked
 * on top. The left and right title-bar buttons and the view name can be set before or after the
 * frame exists; once the title bar exists they go into its first and third child containers, and
 * the name into its second child. A Handler loop calls updateDisplay every timerRate milliseconds
 * while the timer is active; onPause cancels it and onResume restarts it from the stored flag.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;

/**
 * Handles basic functionality for all screens.
 */
@SuppressWarnings("unused")
public class BaseFragment extends Fragment {
    /**
     * Created by GlobalFunctions.createTitleBar in finalizeFragment and null until then; the code
     * assumes child 0 is the left container, child 1 the title TextView and child 2 the right
     * container.
     */
    protected LinearLayout      titleBar;

    /**
     * Navigation bookkeeping that this class only stores and returns; it is read or changed only
     * through the getters and setters.
     */
    private BaseFragment        caller;
    private BaseDestination     returnDestination;
    private BaseDestination     screenDestination;
    private boolean             fullScreen;
    /**
     * A clickable full-size view, so while visible it takes the touches that would otherwise reach
     * the content under it.
     */
    private View                darkOverlay;
    /**
     * Added to the frame last, so when visible it sits above everything, including darkOverlay,
     * and absorbs all touches.
     */
    private View                notouchOverlay;

    /**
     * Subclasses may assign these before finalizeFragment runs; the title-bar helpers pick them up
     * once titleBar exists.
     */
    protected PaddedButton      leftButton;
    protected PaddedButton      rightButton;
    /**
     * Both buttons are created hidden (GONE); a subclass must set them visible to show them.
     */
    protected PaddedButton      aboutButton;
    protected PaddedButton      settingsButton;
    private String              viewName;
    /**
     * Kept separately from the handler so onResume can restart the loop after onPause has dropped
     * the handler.
     */
    private boolean             isTimerActive;
    /**
     * Delay in milliseconds between updateDisplay calls; the default of 50 gives about 20 calls
     * per second. The runnable reads it on every repost, so a change takes effect from the next
     * scheduled run.
     */
    private int                 timerRate= 50;

    /**
     * Shared by all instances and incremented once per finalizeFragment call.
     */
    private static int          globalCount;
    /**
     * Set from getActivity() in onCreateView, so getBaseActivity() returns null before the view is
     * created.
     */
    private BaseActivity        parent;

    private boolean             isMain;

    private boolean             isSpecial;
    /**
     * Updated by setBeingKilled only after the matching hook has run.
     */
    private boolean             isBeingKilled;

    /**
     * Replaced by setTimerActive and set to null by onPause, so it may be null whenever the timer
     * is not running.
     */
    private Handler             handler= new Handler();

    public BaseDestination getReturnDestination()
    {
        return returnDestination;
    }

    public void setReturnDestination(BaseDestination returnDestination)
    {
        this.returnDestination = returnDestination;
    }

    public BaseDestination getScreenDestination()
    {
        return screenDestination;
    }

    public void setScreenDestination(BaseDestination screenDestination)
    {
        this.screenDestination = screenDestination;
    }

    public BaseFragment getCaller()
    {
        return caller;
    }

    public void setCaller(BaseFragment caller)
    {
        this.caller = caller;
    }

    /**
     * Returns a 44dp-tall search box that is not in edit mode and is wired to
     * searchViewTextChanged; the caller must add it to a layout itself.
     */
    public CustomSearchBox setSearchBox(String hint)
    {
        final CustomSearchBox searchView = new CustomSearchBox(getBaseActivity(), false);
        searchView.setGravity(Gravity.TOP);
        searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44)));
        searchView.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Runs for every change, including programmatic ones, so the delete button tracks
                // whether the field holds text.
                searchView.setDeleteButton(s.toString().length() > 0);
                // CustomSearchBox.setText raises ignoreChange around its update, so only user
                // edits reach the subclass hook.
                if (!searchView.ignoreChange())
                    searchViewTextChanged(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        searchView.setHint(hint);
        return searchView;
    }

    /**
     * Standard initialization function for setting up the screen
     *
     * @return The fully initialized view for the fragment
     */
    public View finalizeFragment(View view)
    {
        // Counts every frame built by any instance.
        globalCount++;

        view.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),
                R.attr.color_background));
        // The title bar must exist before the two helpers below, because they do nothing while
        // titleBar is null; getViewName() supplies the title, so a name set earlier shows
        // immediately.
        titleBar= GlobalFunctions.createTitleBar(getBaseActivity(), getViewName());
        setLeftButtonInTitleBar();
        setRightButtonInTitleBar();
        FrameLayout mainLayout= new FrameLayout(getBaseActivity());
        // Lets the root frame take focus itself before its descendants, even in touch mode.
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.animate();
        int aboutIcon= R.drawable.ic_action_about;
        int settingsIcon= R.drawable.ic_action_settings;
        // Light display mode swaps in the light variants of both icons.
        if (GlobalFunctions.useLightDisplayMode())
        {
            aboutIcon= R.drawable.ic_action_about_light;
            settingsIcon= R.drawable.ic_action_settings_light;
        }
        // 6dp of padding on every side of each 44dp button.
        int imagePadding= GlobalFunctions.getDIP(getBaseActivity(), 6);
        aboutButton= GlobalFunctions.createButtonWithImage(getBaseActivity(), aboutIcon);
        aboutButton.setImagePadding(imagePadding, imagePadding, imagePadding, imagePadding);


        aboutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Help button pressed");
                fragmentInfo();
            }
        });
        // The about button is pinned 44x44dp to the bottom-right corner; the settings button
        // mirrors it at the bottom-left.
        FrameLayout.LayoutParams aboutParams= new FrameLayout.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 44),
                GlobalFunctions.getDIP(getBaseActivity(), 44), Gravity.BOTTOM|Gravity.RIGHT);

        aboutButton.setVisibility(View.GONE);
        settingsButton= GlobalFunctions.createButtonWithImage(getBaseActivity(), settingsIcon);
        settingsButton.setImagePadding(imagePadding, imagePadding, imagePadding, imagePadding);
        FrameLayout.LayoutParams settingsParams= new FrameLayout.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 44),
                GlobalFunctions.getDIP(getBaseActivity(), 44), Gravity.BOTTOM|Gravity.LEFT);
        settingsButton.setVisibility(View.GONE);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GlobalFunctions.setSettingsFromWhere(1);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed setting button");
                // Opens the settings screen through the activity's fragment switcher.
                getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        darkOverlay= GlobalFunctions.createView(getBaseActivity(), ViewStyle.OVERLAY);
        darkOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        darkOverlay.setVisibility(View.GONE);
        darkOverlay.setClickable(true);

        notouchOverlay= GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        notouchOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        notouchOverlay.setVisibility(View.GONE);
        notouchOverlay.setClickable(true);

        // This check must follow the creation of notouchOverlay, because disableTouches uses it;
        // setting requiresDisabling before the view is built makes the screen start with touches
        // blocked.
        if (requiresDisabling)
            disableTouches();
        LinearLayout verticalLayout= GlobalFunctions.createVerticalLayout(getBaseActivity());
        verticalLayout.addView(titleBar);
        // Height 0 with weight 1 lets the content fill whatever height the title bar leaves.
        verticalLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mainLayout.addView(verticalLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The order of addView sets the drawing order: later children draw on top, so the overlays
        // cover the buttons and the content, and notouchOverlay covers everything.
        mainLayout.addView(aboutButton, aboutParams);
        mainLayout.addView(settingsButton, settingsParams);
        mainLayout.addView(darkOverlay);
        mainLayout.addView(notouchOverlay);
        return mainLayout;
    }

    /**
     * Read only in finalizeFragment; changing it afterwards has no effect, so call disableTouches
     * or enableTouches instead.
     */
    public boolean requiresDisabling;

    /**
     * Sets whether or not the optional overlay is visible
     *
     * @param visible <code>true</code> is the overlay is visible, and <code>false</code> otherwise
     */
    public void overlayVisible(boolean visible)
    {
        // The overlay exists only after finalizeFragment, so calls made before then do nothing.
        if (visible)
        {
            if (darkOverlay != null)
                darkOverlay.setVisibility(View.VISIBLE);
        } else
        {
            if (darkOverlay != null)
                darkOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Implements <code>Fragment.onCreateView</code> to create the view
     *
     * @param inflater           The inflater if the method intends to use XML
     * @param container          The container holding the view
     * @param savedInstanceState A saved instance, if the object is being recreated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This is where getBaseActivity() first becomes non-null; everything built below depends
        // on it.
        setBaseActivity((BaseActivity) getActivity());
        // A subclass can build its own content view and pass it to finalizeFragment instead of
        // this empty background.
        View view= GlobalFunctions.createView(getBaseActivity(), ViewStyle.BACKGROUND);
        view.setFocusable(true);
        view.setClickable(true);
        return finalizeFragment(view);
    }

    /**
     * Implements <code>Fragment.onResume</code> to carry out any necessary tasks needed when the
     * object returns from a paused state
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getView();
        AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "OnResume from " + getClass().getName());
        // Restarts the loop if it was active before the pause; because onPause nulled the handler,
        // setTimerActive creates a new one.
        setTimerActive(isTimerActive);
    }

    /**
     * Implements <code>Fragment.onPause</code> to carry out any necessary tasks needed when the
     * object is paused or closed
     */
    @Override
    public void onPause()
    {
        super.onPause();
        AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "OnPause from " + getClass().getName());
        // Cancels the pending update and drops the handler but leaves isTimerActive unchanged, so
        // onResume can resume the loop.
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
            if (handler != null)
            {
                handler.removeCallbacks(runnable);
                handler= null;
            }
        }
    }

    public boolean isBeingKilled()
    {
        return isBeingKilled;
    }

    /**
     * The hook runs before the flag is written, so inside onBeingKilled or onBeingBorn,
     * isBeingKilled() still returns the previous value.
     */
    public void setBeingKilled(boolean beingKilled)
    {
        if (beingKilled)
        {
            AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Killed " + getClass().getName());
            onBeingKilled();
        } else
        {
            AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Created " + getClass().getName());
            onBeingBorn();
        }
        isBeingKilled= beingKilled;
    }

    public void onBeingKilled()
    {
        // Only screens that implement WebDataListener are removed from the shared model's listener
        // list.
        if (this instanceof WebDataListener)
            WebDataModel.getSharedInstance().removeListener((WebDataListener) this);

        // Before onCreateView there is no activity, so only the listener removal above happens.
        if (getBaseActivity() == null)
            return;
        getBaseActivity().forceLoseFocus();
    }

    public void onBeingBorn() { }

    public boolean isMain()
    {
        return isMain;
    }

    public void setMain(boolean main)
    {
        isMain= main;
    }

    public boolean isSpecial()
    {
        return isSpecial;
    }

    public void setSpecial(boolean special)
    {
        isSpecial= special;
    }

    public boolean isFullScreen()
    {
        return fullScreen;
    }

    protected void setFullScreen(boolean fullScreen)
    {
        this.fullScreen= fullScreen;
    }

    public String getViewName()
    {
        return viewName;
    }

    /**
     * Before the title bar exists the name is only stored; finalizeFragment later uses it to build
     * the title.
     */
    public void setViewName(String viewName)
    {
        this.viewName= viewName;
        if (titleBar != null)
        {
            // Relies on child 1 of the title bar being the title TextView.
            TextView textView= ((TextView) titleBar.getChildAt(1));
            textView.setText(this.viewName);
        }
    }

    /**
     * Assigns the given button to be the Left button on the fragment
     *
     * @param button The given button
     */
    public void setLeftButton(PaddedButton button)
    {
        // Safe to call at any time: the button is placed immediately if the title bar exists,
        // otherwise finalizeFragment places it.
        leftButton= button;
        if (titleBar != null)
            setLeftButtonInTitleBar();
    }

    /**
     * Assigns the given button to be the right button on the fragment
     *
     * @param button The given button
     */
    public void setRightButton(PaddedButton button)
    {
        rightButton= button;
        if (titleBar != null)
            setRightButtonInTitleBar();
    }

    /**
     * Helper function to place the left button in the title bar
     */
    private void setLeftButtonInTitleBar()
    {
        // A button that already has a parent is detached first, because Android throws when a View
        // with a parent is added again. An image button sits 30x30dp centred between two weighted
        // fillers in a 40dp column; a text button fills a 40dp-wide slot at full height. With no
        // button, an empty 40dp slot is left. Title-bar child 0 is then cleared and refilled.
        if (titleBar != null)
        {
            LinearLayout view;
            if (leftButton != null)
            {
                if (leftButton.getParent() != null)
                    ((LinearLayout) leftButton.getParent()).removeView(leftButton);
                if (leftButton.getButtonStyle() == ButtonStyle.IMAGE)
                {
                    view= GlobalFunctions.createVerticalLayout(getBaseActivity());
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 40),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30), 0, 1));
                    view.addView(leftButton, new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30),
                            GlobalFunctions.getDIP(getBaseActivity(), 30)));
                    view.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30), 0, 1));
                } else
                {
                    view= GlobalFunctions.createHorizontalLayout(getBaseActivity());
                    view.addView(leftButton, new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 40),
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else
            {
                view= GlobalFunctions.createHorizontalLayout(getBaseActivity());
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 40),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout container= (LinearLayout) titleBar.getChildAt(0);
            container.removeAllViews();
            container.addView(view);
        }
    }

    /**
     * Helper function to place the right button in the title bar
     */
    private void setRightButtonInTitleBar()
    {
        // Same placement rules as the left-button helper, applied to title-bar child 2.
        LinearLayout view;

        if (titleBar != null)
        {
            if (rightButton != null)
            {
                if (rightButton.getParent() != null)
                    ((LinearLayout) rightButton.getParent()).removeView(rightButton);
                if (rightButton.getButtonStyle() == ButtonStyle.IMAGE)
                {
                    view= GlobalFunctions.createVerticalLayout(getBaseActivity());
                    view.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(
                            getBaseActivity(), 40), ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30), 0, 1));
                    view.addView(rightButton, new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30),
                            GlobalFunctions.getDIP(getBaseActivity(), 30)));
                    view.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 30), 0, 1));

                } else
                {
                    view= GlobalFunctions.createHorizontalLayout(getBaseActivity());
                    view.addView(rightButton, new LinearLayout.LayoutParams(
                            GlobalFunctions.getDIP(getBaseActivity(), 40),
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else
            {
                view= GlobalFunctions.createHorizontalLayout(getBaseActivity());
                view.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(
                        getBaseActivity(), 40), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout container= (LinearLayout) titleBar.getChildAt(2);
            container.removeAllViews();
            container.addView(view);
        }
    }

    public boolean isTimerActive()
    {
        return isTimerActive;
    }

    public int getTimerRate()
    {
        return timerRate;
    }

    public void setTimerRate(int timerRate)
    {
        this.timerRate= timerRate;
    }

    public BaseActivity getBaseActivity()
    {
        return parent;
    }

    public void setBaseActivity(BaseActivity activity)
    {
        this.parent= activity;
    }

    /**
     * Always cancels and drops any existing handler first, so calling this twice with true leaves
     * one pending update, not two loops; the first updateDisplay follows timerRate ms later.
     */
    public void setTimerActive(boolean timerActive)
    {
        this.isTimerActive= timerActive;
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
            handler= null;
        }
        if (timerActive)
        {
            handler= new Handler();
            handler.postDelayed(runnable, timerRate);
        }
    }

    /**
     * Reposts itself after each updateDisplay, so the loop runs until removeCallbacks is called;
     * it reads the handler field when it runs.
     */
    private final Runnable runnable= new Runnable()
    {
        public void run()
        {
            updateDisplay();
            handler.postDelayed(this, timerRate);
        }
    };

    /**
     * Override hook for timer ticks; it runs on the looper of the thread whose Handler was created
     * in setTimerActive.
     */
    public void updateDisplay() { }

    /**
     * Toggles the keyboard on a configuration change if it is accepting text
     *
     * @param newConfig The new config of the device
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // When a text field holds the input method after a rotation or other configuration change,
        // the soft keyboard is toggled; the method returns early if the fragment is detached.
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null)
            return;
        InputMethodManager imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText())
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Default lets back navigation continue; subclasses return another action to intercept it.
     */
    public BaseBackAction onBackPressed()
    {
        return BaseBackAction.CONTINUE;
    }

    public BaseFragment getPreviousFragment()
    {
        return new BaseFragment();
    }

    /**
     * Must follow finalizeFragment, since it uses the overlay built there.
     */
    public void disableTouches()
    {
        notouchOverlay.setVisibility(View.VISIBLE);
    }

    public void enableTouches()
    {
        // Before the frame exists there is nothing to hide, so the call returns quietly.
        if (notouchOverlay == null)
            return;
        notouchOverlay.setVisibility(View.GONE);
    }

    /**
     * Called by the about button; empty by default.
     */
    protected void fragmentInfo() { }

    public boolean backAllowed()
    {
        return true;
    }

    /**
     * Receives user edits from a box built by setSearchBox; empty by default.
     */
    protected void searchViewTextChanged(String text) { }

    /**
     * Gives anonymous inner classes a way to reach the fragment, since this there refers to the
     * inner class.
     */
    protected BaseFragment getThis()
    {
        return this;
    }
}
