/*
 * Builds an in-app modal dialog as a LinearLayout placed over the activity's final frame with a
 * dimming overlay beneath it. It serves either as a plain prompt (title, message, optional edit
 * text or wheel picker, or a caller's custom view) or as a live progress display driven by
 * GapProtocolModel. Each constructor runs createButtons and postInit to build the six action
 * buttons and the shared layout: a content container, a separator and a button bar. Each
 * constructor then registers the dialog with the protocol, car and Bluetooth models. Protocol
 * events reach notifyResponseListener, which starts timed runnables that count down, swap button
 * sets, update progress or close the dialog. create puts the dialog on screen, and dismiss or
 * cleanUp removes it and unregisters all three listeners.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.framework.WheelViewStyle;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.GapProtocolResponseListener;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class for custom dialogs
 */
public class CustomDialog extends LinearLayout implements GapProtocolResponseListener, BluetoothDataListener, CarDataListener {
    private final BaseActivity ctx;
    /**
     * The six buttons are built once in createButtons and reused. setButtonMode and the timed
     * runnable only decide which of them sit in buttonBar at a given time.
     */
    private Button buttonYes, buttonNo, buttonContinue, buttonSkip, buttonContinueWithCancel, buttonAbort;
    /**
     * The button treated as the secondary action. A tap on the dimmed overlay performs its click
     * when touch-outside cancel is on, and callers can read it through getBackButton. It stays
     * null until a button layout is chosen.
     */
    private Button backButton;
    private View verticalSeparatorDialog;
    /**
     * Content passed to the custom-view constructor. postInit reads it, so it is assigned before
     * postInit runs.
     */
    private View customView;
    /**
     * Holds the dialog content above the separator and button bar. Constructors and setTextLine
     * replace its children, and event 13 puts the main interface view back.
     */
    private LinearLayout customViewContainer;
    /**
     * Created in postInit and made visible or gone as the Bluetooth link is lost or regained.
     */
    private View darkOverlay;
    /**
     * The title row, three lines and progress bar built by postInit, kept so that event 13 can
     * restore them after the container content was swapped.
     */
    private View mainInterfaceView;
    private TextView line1Label, line2Label, line3Label;
    private TextView titleLabel, countDownLabel;
    private ProgressBar progressBar;
    /**
     * Cleared by progress event 4 so the 50 ms polling stops overwriting the percentage in the
     * third label. Nothing in this class sets it back to true.
     */
    private boolean updateLine3 = true;
    // Keeps track of the last protocol event handled by the timed runnable
    private int eventStore;

    /**
     * Receives GapQueryData results in USER_TASK mode when no custom listener is set. It also
     * receives the task-done result from event 6.
     */
    private GapProtocolListener callDelegate;
    /**
     * When set, every button handler hides the soft keyboard for its window, and create focuses it
     * and asks for the keyboard.
     */
    private EditText myEditText;
    private WheelView myWheelPicker;
    /**
     * When non-null, these take precedence over protocol and delegate routing in the button
     * handlers. They are set through setPositiveButton and setNegativeButton.
     */
    private View.OnClickListener positiveCustomListener = null;
    private View.OnClickListener negativeCustomListener = null;

    /**
     * A full-screen view placed under the dialog in the final frame. Depending on
     * setCancelableOnTouchOutside, it either swallows every touch or triggers the back button.
     */
    private View blackBackgroundOverlay;
    private LinearLayout buttonBar;
    /**
     * Runs the countdown and button-layout runnable. It is recreated for each timed protocol event
     * and set to null when a countdown ends, on Skip and in cleanUp, so each use checks for null
     * first.
     */
    private Handler countDownTimer;
    /**
     * Only the HUDMode constructor creates this, so the 50 ms polling exists only for
     * protocol-driven dialogs. The other constructors leave it null.
     */
    private Handler updateDisplay;
    /**
     * Seconds left in a countdown. Events 0 and 1 start it at 6.
     */
    private int countDown;
    /**
     * USER_TASK for prompt dialogs. Any other mode sends button presses to
     * GapProtocolModel.respondWith and makes a lost connection close the dialog.
     */
    private HUDMode mode;
    /**
     * True for the prompt constructors, so a button press closes the dialog. False for the HUDMode
     * dialog, which stays open until the protocol or a disconnect ends it.
     */
    private final boolean dismissOnClick;
    /**
     * When a caller clears this, events 8 and 10 leave the current buttons in place.
     */
    private boolean shouldHideButtons = true;
    private int dialogPadding;
    /**
     * Makes dismiss act only once, and stops a delayed show from bringing back a dialog that was
     * already closed.
     */
    private boolean isDismissed;
    /**
     * Stored for callers through isCancelableOnBack. Every constructor sets it to false.
     */
    private boolean cancelableOnBack = false;

    /**
     * Polls the protocol's main interface every 50 ms: refreshes its timed data, copies the three
     * lines and their alignment into the labels, and re-posts itself. If the Bluetooth link is
     * down outside USER_TASK mode, it dismisses the dialog and stops posting. In USER_TASK mode
     * the loss is ignored and polling goes on.
     */
    private final Runnable runningUpdate = new Runnable() {
        @Override
        public void run() {
            MainInterfaceData mainInterface = GapProtocolModel.mainInterface();
            mainInterface.updateTimedData();
            line1Label.setText(mainInterface.getCurrentLine1());
            line2Label.setText(mainInterface.getCurrentLine2());
            if (updateLine3)
                line3Label.setText(mainInterface.getCurrentLine3());
            line1Label.setTextAlignment(mainInterface.getTextAlignment());
            line2Label.setTextAlignment(mainInterface.getTextAlignment());
            line3Label.setTextAlignment(mainInterface.getTextAlignment());

            // in general, we only care about a lost connection if we want to proceed
            if (!BluetoothControlModel.getSharedInstance().isConnected() && mode != HUDMode.USER_TASK) {
                getDialog().dismiss();
                // Returning without re-posting ends the polling loop for good.
                return;
            }
            // Re-posting only at the end keeps a single pending copy, which Bluetooth loss and
            // cleanUp remove with removeCallbacks.
            updateDisplay.postDelayed(this, 50);
        }
    };

    /**
     * One tick of the protocol timer, choosing its branch from the event saved in eventStore.
     * Events 0 and 1 count down once per second. The other events run once, 500 ms after arriving,
     * replacing the button bar with a fixed layout and setting backButton to its secondary button.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            switch (eventStore) {
                // Trace: event 0 sets countDown to 6, and the ticks show 5, 4, 3, 2, 1, 0. On
                // reaching 0, about six seconds in, the protocol is told to take its next warning
                // step and no further tick is posted.
                case 0:
                    countDown--;
                    countDownLabel.setVisibility(VISIBLE);
                    countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                    if (countDown != 0)
                        countDownTimer.postDelayed(this, 1000);
                    else
                        GapProtocolModel.nextWarningStep();
                    break;
                // The same six-second countdown, but the bar switches to a lone Skip button at 5,
                // after the first second. On reaching 0 the bar is emptied, the protocol gets
                // response 3 (the code Skip sends outside USER_TASK), and the handler is dropped.
                case 1:
                    countDown--;
                    countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                    countDownLabel.setVisibility(VISIBLE);
                    if (countDown == 5) {
                        hideButtons();
                        addButton(buttonSkip);
                        backButton = buttonSkip;
                    }
                    if (countDown != 0) {
                        countDownTimer.postDelayed(this, 1000);
                    } else {
                        buttonBar.removeAllViews();
                        GapProtocolModel.respondWith(3);
                        countDownTimer.removeCallbacks(this);
                        countDownTimer = null;
                        countDownLabel.setVisibility(GONE);
                    }
                    break;
                // A lone Continue button, centred by spacers in the variant layout. Continue
                // becomes the back button.
                case 2:
                    hideButtons();
                    addFill();
                    addButton(buttonContinue);
                    backButton = buttonContinue;
                    addFill();
                    break;
                // No, then Yes, with No as the back button.
                case 3:
                    hideButtons();
                    addButton(buttonNo);
                    addFill();
                    addButton(buttonYes);
                    backButton = buttonNo;
                    break;
                // Abort, then Continue-with-cancel, with Abort as the back button.
                case 7:
                    hideButtons();
                    addButton(buttonAbort);
                    addFill();
                    addButton(buttonContinueWithCancel);
                    backButton = buttonAbort;
                    break;
                // A lone Abort button, which is also the back button.
                case 11:
                    hideButtons();
                    addFill();
                    addButton(buttonAbort);
                    backButton = buttonAbort;
                    addFill();
                    break;
            }
        }
    };

    // Constructors:
    // with title, message and no edit text field
    public CustomDialog(Context context, CharSequence title, CharSequence message, DialogButtons mode) {
        this(context, title, message, null, mode);
    }

    // optional edit text field
    public CustomDialog(Context context, CharSequence title, CharSequence message, EditText edit, DialogButtons mode) {
        this(context, title, message, edit, null, mode);
    }

    // optional wheel picker
    public CustomDialog(Context context, CharSequence title, CharSequence message, EditText edit, WheelView wheelPicker, DialogButtons mode) {
        super(context);

        this.ctx = (BaseActivity) context;
        this.myEditText = edit;
        this.myWheelPicker = wheelPicker;

        // Prompt dialogs always start in USER_TASK mode, so presses go to custom listeners or the
        // delegate rather than to GapProtocolModel.respondWith.
        this.mode = HUDMode.USER_TASK;
        this.dismissOnClick = true;
        // createButtons must run before postInit, because it sets dialogPadding and the overlay
        // and postInit pads the button bar with that padding. setButtonMode, called further down,
        // needs the buttonBar that postInit creates.
        createButtons();
        postInit();

        ScrollView scrollView = new ScrollView(ctx);

        AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog with title '" + title + "' and  message '" + message + "'");

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(ctx);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (title != null && !title.equals("")) {
            TextView titleLabel = GlobalFunctions.createLabel(ctx, title, LabelStyle.TITLE_LARGE);
            titleLabel.setPadding(0, 0, 0, dialogPadding / 2);
            // The empty click listener makes the title clickable, so taps on it are consumed
            // there.
            titleLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            mainLayout.addView(titleLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 44)));
        }
        if (message != null && !message.equals("")) {
            LinearLayout subLayout = GlobalFunctions.createVerticalLayout(ctx);
            subLayout.addView(GlobalFunctions.createLabel(ctx, message, LabelStyle.STANDARD), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(subLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 gives the message whatever height is left after the other
            // rows, and the scroll view lets longer text scroll.
            mainLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        if (edit != null) {
            mainLayout.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
            // With no selected range, the cursor moves to the end of the existing text. A range
            // the caller selected is kept.
            if (edit.getSelectionStart() == edit.getSelectionEnd())
                edit.setSelection(edit.getText().length());
        }
        if (wheelPicker != null) {
            mainLayout.addView(wheelPicker, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mainLayout.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);

        customViewContainer.removeAllViews();
        customViewContainer.addView(mainLayout);
        // setButtonMode also sets backButton. Touch-outside and back cancel both start off.
        setButtonMode(mode);
        setCancelableOnTouchOutside(false);
        setCancelableOnBack(false);
        // Registration comes after the layout exists, because events touch the label and button
        // fields. dismiss or cleanUp undoes it.
        GapProtocolModel.addResponseListener(this);
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    /**
     * A protocol-driven dialog. It keeps the title, lines and progress bar from postInit, starts
     * with an empty button bar, and waits for GapProtocolModel events to set the countdown, button
     * layouts and progress.
     */
    public CustomDialog(Context context, HUDMode mode) {
        super(context);
        AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog of mode " + mode);
        this.ctx = (BaseActivity) context;
        this.mode = mode;
        this.countDown = 0;
        this.callDelegate = null;
        // Both handlers exist from the start, so the first timed event and the polling each have a
        // handler to post to.
        this.countDownTimer = new Handler();
        this.updateDisplay = new Handler();
        this.dismissOnClick = false;
        createButtons();

        GapProtocolModel.addResponseListener(this);
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);

        // Each Handler is bound to the current thread's looper, so the first poll runs only after
        // this constructor returns, once postInit has built the labels it writes to.
        updateDisplay.postDelayed(runningUpdate, 50);
        setCancelableOnTouchOutside(false);
        setCancelableOnBack(false);
        postInit();
    }

    /**
     * Wraps a caller's view in a scroll view that replaces the main interface in the container,
     * and shows the button set chosen by mode.
     */
    public CustomDialog(Context context, View customView, DialogButtons mode) {
        super(context);
        ctx = (BaseActivity) context;
        this.customView = customView;
        this.myEditText = null;
        this.mode = HUDMode.USER_TASK;
        this.dismissOnClick = true;
        createButtons();
        postInit();

        final ScrollView scrollView = new ScrollView(ctx);
        AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog with custom view of class " + customView.getClass().getName());
        // Views tagged "uniqueLayout", in any letter case, keep their own layout params here. All
        // other views get full width and content height.
        if (customView.getTag() == null || !((String) customView.getTag()).equalsIgnoreCase("uniqueLayout"))
            customView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customViewContainer.removeAllViews();

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(ctx);

        mainLayout.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Below code is added so that, when the content of dialog is huge,
        // dialog doesn't over shadow the content alone and is
        // accessible by scrolling vertically.
        scrollView.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customViewContainer.addView(scrollView);
        // Padding goes on the scroll view so the content scrolls inside the margins. The bottom is
        // left unpadded because the separator follows.
        scrollView.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);
        setButtonMode(mode);
        setCancelableOnTouchOutside(false);
        setCancelableOnBack(false);
        GapProtocolModel.addResponseListener(this);
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    /**
     * Sets the same field as setListener.
     */
    public void setCallDelegate(GapProtocolListener callDelegate) {
        this.callDelegate = callDelegate;
    }

    /**
     * Changes how later presses are routed and whether a lost connection dismisses the dialog. The
     * layout built by the constructor stays as it is.
     */
    public void setMode(HUDMode mode) {
        this.mode = mode;
    }

    public Button getBackButton() {
        return backButton;
    }

    /**
     * Searches a view tree depth-first. Each EditText found overwrites myEditText, so the last one
     * in child order is kept. Null input returns at once.
     */
    private void checkForEditText(View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                checkForEditText(g.getChildAt(i));
            }

        } else if (v instanceof EditText) {
            myEditText = (EditText) v;
        }
    }

    /**
     * Sets the dialog padding to 20 dp, builds the overlay and the six buttons, and wires each
     * button to log, route through its handler, and dismiss when dismissOnClick is set. Must run
     * before postInit and setCancelableOnTouchOutside, which use the padding and overlay.
     */
    private void createButtons() {
        dialogPadding = GlobalFunctions.getDIP(ctx, 20);
        shouldHideButtons = true;
        setOrientation(VERTICAL);
        verticalSeparatorDialog = new View(ctx);
        blackBackgroundOverlay = new View(ctx);
        blackBackgroundOverlay.setBackgroundColor(GlobalFunctions.colorForAttribute(ctx, R.attr.color_overlay));

        // The general build gets text buttons, with large styles on non-phone models. The app
        // variant matched by this APP() check gets image buttons instead.
        if (!GlobalFunctions.customSettings.APP().equals("Startech")) {
            buttonContinue = GlobalFunctions.createButton(ctx, ctx.getString(R.string.general_continue),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT : ButtonStyle.TEXT_LARGE);
            buttonNo = GlobalFunctions.createButton(ctx, ctx.getString(R.string.no_string),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT_NEGATIVE : ButtonStyle.TEXT_NEGATIVE_LARGE);
            buttonYes = GlobalFunctions.createButton(ctx, ctx.getString(R.string.yes_string),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT_POSITIVE : ButtonStyle.TEXT_POSITIVE_LARGE);
            buttonSkip = GlobalFunctions.createButton(ctx, ctx.getString(R.string.general_skip),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT_POSITIVE : ButtonStyle.TEXT_NEGATIVE_LARGE);
            buttonContinueWithCancel = GlobalFunctions.createButton(ctx, ctx.getString(R.string.general_continue),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT_POSITIVE : ButtonStyle.TEXT_POSITIVE_LARGE);
            buttonAbort = GlobalFunctions.createButton(ctx, ctx.getString(R.string.general_abort),
                    ctx.getModel() == BaseModel.PHONE ? ButtonStyle.TEXT_NEGATIVE : ButtonStyle.TEXT_NEGATIVE_LARGE);

        } else {
            buttonContinue = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_validate_button_enable);
            buttonNo = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_exit_button);
            buttonYes = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_validate_button_enable);
            buttonSkip = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_exit_button);
            buttonContinueWithCancel = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_validate_button_enable);
            buttonAbort = GlobalFunctions.createButtonWithImage(ctx, R.drawable.startech_exit_button);

        }

        // The handlers read dismissOnClick at click time. setButtonListeners replaces all of them.
        buttonContinue.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                nextTask();
                if (dismissOnClick)
                    dismiss();
            }
        });

        buttonNo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                doNo();
                if (dismissOnClick)
                    dismiss();
            }
        });

        buttonYes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                doYes();
                if (dismissOnClick)
                    dismiss();
            }
        });

        buttonSkip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Skip");
                doSkip();
                if (dismissOnClick)
                    dismiss();
            }
        });

        buttonContinueWithCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                nextTask2();
                if (dismissOnClick)
                    dismiss();
            }
        });

        buttonAbort.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Abort");
                doAbort();
                if (dismissOnClick)
                    dismiss();
            }
        });
    }

    /**
     * Routing shared by the negative buttons. A negative custom listener wins; otherwise, outside
     * USER_TASK the protocol gets response 4, and inside it the delegate, if set, gets a negative
     * query. The keyboard is then hidden if there is an edit text. The positive handlers follow
     * the same order.
     */
    private void doAbort() {
        if (negativeCustomListener != null)
            negativeCustomListener.onClick(buttonAbort);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(4);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_NEGATIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Removes any pending countdown tick first, so the timer cannot respond again after Skip, then
     * drops the handler. Routing then goes through the positive listener, or response 3, or a
     * positive query.
     */
    private void doSkip() {
        if (countDownTimer != null)
            countDownTimer.removeCallbacks(runnable);
        countDownTimer = null;
        if (positiveCustomListener != null)
            positiveCustomListener.onClick(buttonSkip);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(3);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Routes like Continue: response 3 outside USER_TASK.
     */
    private void nextTask2() {
        if (positiveCustomListener != null)
            positiveCustomListener.onClick(buttonContinueWithCancel);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(3);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Yes sends response 1 outside USER_TASK.
     */
    private void doYes() {
        if (positiveCustomListener != null)
            positiveCustomListener.onClick(buttonYes);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(1);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * No sends response 2 outside USER_TASK.
     */
    private void doNo() {
        if (negativeCustomListener != null)
            negativeCustomListener.onClick(buttonNo);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(2);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_NEGATIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Continue sends response 3 outside USER_TASK. In USER_TASK mode with neither a listener nor a
     * delegate, a press only closes the dialog.
     */
    private void nextTask() {
        if (positiveCustomListener != null)
            positiveCustomListener.onClick(buttonContinue);
        else if (mode != HUDMode.USER_TASK)
            GapProtocolModel.respondWith(3);
        else {
            if (callDelegate != null) {
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(qd);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * In the variant layout each button is a 60 dp square with 20 dp side and 14 dp top and bottom
     * margins. Otherwise buttons share the bar by equal weight, so two buttons each take half.
     */
    private void addButton(Button b) {
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            LinearLayout.LayoutParams parms = new LayoutParams(GlobalFunctions.getDIP(getContext(), 60), GlobalFunctions.getDIP(getContext(), 60));
            parms.setMargins(GlobalFunctions.getDIP(getContext(), 20),
                    GlobalFunctions.getDIP(getContext(), 14),
                    GlobalFunctions.getDIP(getContext(), 20),
                    GlobalFunctions.getDIP(getContext(), 14));
            b.setLayoutParams(parms);
            buttonBar.addView(b);
        } else
            buttonBar.addView(b, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Reacts to GapProtocolModel event codes. 0 and 1 start a six-second countdown; 2, 3, 7 and 11
     * schedule a one-off button layout after 500 ms; 4 and 5 update progress; 6 ends the task. 8
     * to 10 hide buttons or the dialog, 12 loads picker wheels, 13 restores the main interface,
     * and other codes are ignored.
     */
    @Override
    public void notifyResponseListener(int msg) {
        switch (msg) {
            case 0:
            case 1:
                countDown = 6;
                countDownLabel.setVisibility(VISIBLE);
                countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                // eventStore is set before posting, so the runnable takes the branch matching this
                // event.
                eventStore = msg;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 1000);
                break;
            case 2:
            case 3:
            case 7:
            case 11:
                countDown = 1;
                countDownLabel.setVisibility(GONE);
                eventStore = msg;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 500);
                break;
            case 4:
                // Example: a progress of 104.3 shows a label clamped to "100.0%". Locale.CANADA
                // makes the decimal separator a point whatever the device locale.
                progressBar.setProgress((int) GapProtocolModel.progress());
                titleLabel.setText(GapProtocolModel.titleString());
                float progress = GapProtocolModel.progress();
                if (progress > 100) progress = 100;
                line3Label.setText(String.format(Locale.CANADA, "%.1f%%", progress));
                // Stops the polling runnable from overwriting the percentage in the third label.
                updateLine3 = false;
                break;
            case 5:
                // Starts a progress run: the bar appears, the label reads 0% and the buttons go
                // away.
                progressBar.setProgress((int) GapProtocolModel.progress());
                progressBar.setVisibility(VISIBLE);
                titleLabel.setText(GapProtocolModel.titleString());
                line3Label.setText(String.format(Locale.CANADA, "%.0f%%", 0.0));
                hideButtons();
                break;
            case 6:
                // cleanUp runs before the delegate hears TASK_DONE, so the dialog is already
                // unregistered and off screen when the delegate reacts.
                GapQueryData qd = new GapQueryData();
                qd.setQueryState(GapQueryData.QUERY_STATE_TASK_DONE);
                cleanUp();
                if (callDelegate != null) {
                    callDelegate.notifyListener(qd);
                }
                break;
            case 8:
                if (shouldHideButtons) {
                    hideButtons();
                }
                // Only ONE_WARNING dialogs close on this event.
                if (mode == HUDMode.ONE_WARNING) {
                    cleanUp();
                }
                break;
            case 9:
                // Hides the dialog without dismissing it. The listeners stay registered, so event
                // 10 can bring it back.
                hide();
                break;
            case 10:
                show();
                if (shouldHideButtons) {
                    hideButtons();
                }
                break;
            case 12:
                setPickerData(GapProtocolModel.getPickerArray());
                break;
            case 13:
                // Acts only in protocol mode, and only when the main interface view has no parent
                // (for example after setTextLine(4) replaced it), so a view that is still attached
                // is never added twice.
                if (mode != HUDMode.USER_TASK && mainInterfaceView.getParent() == null) {
                    customViewContainer.removeAllViews();
                    customViewContainer.addView(mainInterfaceView);
                }
                break;
        }
    }

    /**
     * Does nothing after dismiss, which covers the delayed show posted by create. Otherwise it
     * makes the dialog and overlay visible and registers the dialog as a HUD with the activity.
     */
    public void show() {
        if (isDismissed) return;
        setVisibility(View.VISIBLE);
        blackBackgroundOverlay.setVisibility(View.VISIBLE);
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).addHUD(this);
        }
    }

    /**
     * Hides the dialog and overlay and unregisters the HUD. Both views stay in the frame.
     */
    private void hide() {
        setVisibility(View.GONE);
        blackBackgroundOverlay.setVisibility(View.GONE);
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).removeHUD(this);
        }
    }

    /**
     * Shows the dialog with no delay.
     */
    public void create() {
        create(0);
    }

    /**
     * With a positive delay in milliseconds, the views are added hidden and show runs later; with
     * zero or less, the HUD is registered now. In both cases the overlay is added to the final
     * frame before the dialog, so it lies beneath. The dialog is centred at its content size,
     * bounded by onMeasure.
     */
    public void create(int delay) {
        if (delay > 0) {
            setVisibility(View.GONE);
            blackBackgroundOverlay.setVisibility(View.GONE);
            postDelayed(this::show, delay);
        }
        else {
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).addHUD(this);
            }
        }
        ctx.getFinalFrame().addView(blackBackgroundOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ctx.getFinalFrame().addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        isDismissed = false;

        // Focuses the edit text and asks for the soft keyboard implicitly.
        if (myEditText != null) {
            myEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT, null);
        }
    }

    /**
     * Acts once; later calls only log. It unregisters the HUD and all three listeners and removes
     * the overlay and dialog from their parents, so create must have added them first.
     */
    public void dismiss() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Dismiss Dialog");

        if (!isDismissed) {
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).removeHUD(this);
            }
            GapProtocolModel.removeResponseListener(this);
            CarDataModel.getSharedInstance().removeListener(this);
            BluetoothControlModel.getSharedInstance().removeListener(this);
            ((ViewGroup) blackBackgroundOverlay.getParent()).removeView(blackBackgroundOverlay);
            ((ViewGroup) getParent()).removeView(this);
            isDismissed = true;
        }
    }

    public void setCancelableOnBack(boolean cancelableOnBack)
    {
        this.cancelableOnBack = cancelableOnBack;
    }
    public boolean isCancelableOnBack() { return cancelableOnBack; }

    /**
     * When true, a tap on the overlay hides the keyboard if an EditText has focus, clicks
     * backButton and unregisters the HUD; nothing happens without a back button that has a
     * listener. When false, the overlay consumes every touch, so views below the dialog get none.
     */
    public void setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        if (cancelableOnTouchOutside) {
            blackBackgroundOverlay.setOnTouchListener(null);
            blackBackgroundOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // we remove the keyboard, in case it was active
                    if (ctx.getCurrentFocus() != null && ctx.getCurrentFocus() instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                    }
                    // now we click on the "secondary" button (continue / no / abort)
                    if (backButton != null && backButton.hasOnClickListeners()) {
                        backButton.performClick();
                        if (getContext() instanceof BaseActivity) {
                            ((BaseActivity) getContext()).removeHUD(getThis());
                        }
                    }
                }
            });
        } else {
            blackBackgroundOverlay.setClickable(false);
            blackBackgroundOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * DISCONNECT closes the dialog through cleanUp. LOST_CONNECTION shows the dark overlay and
     * pauses both polling and any countdown. REGAINED_CONNECTION hides the overlay and resumes
     * only the polling, so a paused countdown stays stopped.
     */
    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        if (event == BluetoothEvent.DISCONNECT)
            cleanUp();
        if (event == BluetoothEvent.LOST_CONNECTION) {
            darkOverlay.setVisibility(VISIBLE);
            if (updateDisplay != null)
                updateDisplay.removeCallbacks(runningUpdate);
            if (countDownTimer != null)
                countDownTimer.removeCallbacks(runnable);
        }
        if (event == BluetoothEvent.REGAINED_CONNECTION) {
            darkOverlay.setVisibility(GONE);
            if (updateDisplay != null)
                updateDisplay.postDelayed(runningUpdate, 50);
        }
    }

    /**
     * Empties the button bar; backButton keeps its last value.
     */
    private void hideButtons() {
        buttonBar.removeAllViews();
    }

    // stops the timers, unregisters the listeners and dismisses the dialog
    private void cleanUp() {
        if (updateDisplay != null)
            updateDisplay.removeCallbacks(runningUpdate);
        if (countDownTimer != null)
            countDownTimer.removeCallbacks(runnable);
        // Nulling both handlers makes later null checks skip them, so a regained connection no
        // longer restarts the polling.
        countDownTimer = null;
        updateDisplay = null;

        GapProtocolModel.removeResponseListener(this);
        CarDataModel.getSharedInstance().removeListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);
        dismiss();
    }

    /**
     * Asks the activity whether this dialog is registered as a HUD, which follows the addHUD and
     * removeHUD calls made by create, show, hide and dismiss. The context must be a BaseActivity.
     */
    public boolean isShowing() {
        return ((BaseActivity) getContext()).hasHUD(getThis());
    }

    /**
     * Builds the shared skeleton. The content container holds a top row (title plus a
     * right-aligned countdown label), three text lines and a progress bar kept hidden until event
     * 5. Under the container, which takes the remaining height, come a 15 dp separator and the
     * button bar. Constructors may swap the container content later, but the fields built here are
     * always set.
     */
    private void postInit() {
        this.setOrientation(LinearLayout.VERTICAL);
        LinearLayout mainInterface = GlobalFunctions.createVerticalLayout(ctx);

        FrameLayout topLine = new FrameLayout(ctx);
        titleLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.TITLE_LARGE);
        countDownLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.SMALL_RIGHT, LabelColor.NEGATIVE);
        countDownLabel.setPadding(0, 0, GlobalFunctions.getDIP(ctx, 20), 0);
        topLine.addView(titleLabel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
        topLine.addView(countDownLabel, new FrameLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 40),
                GlobalFunctions.getDIP(ctx, 20), Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        line1Label = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
        line2Label = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
        line3Label = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
        line1Label.setPadding(GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, 20), 0);
        line2Label.setPadding(GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, 20), 0);
        line3Label.setPadding(GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, 20), 0);

        // A determinate horizontal bar 5 dp high. INVISIBLE keeps its space in the layout while it
        // is hidden.
        progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(GlobalFunctions.getDrawable(ctx, R.drawable.progress_style));
        progressBar.setPadding(GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, 20), 0);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(INVISIBLE);

        mainInterface.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
        mainInterface.addView(line1Label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
        mainInterface.addView(line2Label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
        mainInterface.addView(line3Label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
        mainInterface.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 5)));

        darkOverlay = GlobalFunctions.createView(ctx, ViewStyle.OVERLAY);
        mainInterfaceView = mainInterface;
        darkOverlay.setVisibility(GONE);
        darkOverlay.setClickable(true);

        buttonBar = GlobalFunctions.createHorizontalLayout(ctx);
        customViewContainer = GlobalFunctions.createVerticalLayout(ctx);
        // Rounded background in the colour from the dialog background attribute.
        setBackground(GlobalFunctions.createBorderRadius(ctx,
                GlobalFunctions.colorForAttribute(ctx,R.attr.color_dialog_background),
                10, 8));

        customViewContainer.addView(mainInterface);

        if (this.customView != null && (customView.getTag() == null || !((String) customView.getTag()).equalsIgnoreCase("uniqueLayout")))
            addView(customViewContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    0, 1));
        else
            addView(customViewContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    0, 1));
        verticalSeparatorDialog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 15)));

        // The button bar is 88 dp high for the variant and for non-phone models, and 60 dp on
        // phones.
        if (GlobalFunctions.customSettings.APP().equals("Startech"))
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 88)));
        else {
            if (ctx.getModel() == BaseModel.PHONE)
                buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 60)));
            else
                buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 88)));
        }

        buttonBar.setPadding(dialogPadding, 0, dialogPadding, 0);

        // Built here, but attached to the container only on the first setPickerData call.
        wheelLayout = GlobalFunctions.createHorizontalLayout(ctx);
        wheelLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(verticalSeparatorDialog);
        addView(buttonBar);
    }

    /**
     * Sets the same field as setCallDelegate.
     */
    public void setListener(GapProtocolListener g) {
        callDelegate = g;
    }

    private LinearLayout wheelLayout;

    /**
     * Adds one equal-width wheel per adapter to a row that is attached to the container on first
     * use; each call appends more wheels. Null or empty input does nothing. Starting a scroll
     * clears the adapter origin to -1, and finishing stores the wheel's current item as selected;
     * the wheel is redrawn both times.
     */
    private void setPickerData(final ArrayList<CustomDialogWheelAdapter> adapters) {

        if (adapters == null || adapters.size() == 0) return;

        if (wheelLayout.getParent() == null)
            customViewContainer.addView(wheelLayout);

        for (final CustomDialogWheelAdapter adapter : adapters) {
            WheelView wheel = GlobalFunctions.createWheelView(ctx, WheelViewStyle.REGULAR);
            wheel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            wheel.setViewAdapter(adapter);

            wheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                    adapter.setSelectedOrigin(-1);
                    wheel.invalidateWheel(true);
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    adapter.setSelectedIndex(wheel.getCurrentItem());
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + adapter.getSelectedValue());

                    wheel.invalidateWheel(true);
                }
            });
            wheelLayout.addView(wheel);
        }

    }

    /**
     * Replaces the bar's buttons with the set for mode and sets backButton. NONE leaves the bar
     * empty and backButton unchanged, and any value not listed gets the default lone Continue. In
     * YES_NO_REVERSED, Yes is the back button.
     */
    @Override
    public void setButtonMode(DialogButtons mode) {
        buttonBar.removeAllViews();
        switch (mode) {
            default:
                addFill();
                addButton(buttonContinue);
                addFill();
                this.backButton = buttonContinue;
                break;
            case YES_NO:
                addButton(buttonNo);
                addFill();
                addButton(buttonYes);
                this.backButton = buttonNo;
                break;
            case YES_NO_REVERSED:
                addButton(buttonYes);
                addFill();
                addButton(buttonNo);
                this.backButton = buttonYes;
                break;
            case NONE:
                break;
            case SKIP:
                addFill();
                addButton(buttonSkip);
                addFill();
                this.backButton = buttonSkip;
                break;
            case CONTINUE_ABORT:
                addButton(buttonAbort);
                addFill();
                addButton(buttonContinueWithCancel);
                this.backButton = buttonAbort;
                break;
            case ABORT:
                addFill();
                addButton(buttonAbort);
                addFill();
                this.backButton = buttonAbort;
                break;
        }
    }

    public View getCustomView() {
        return customView;
    }

    @Override
    public void setShouldHideButtons(boolean shouldHideButtons) {
        this.shouldHideButtons = shouldHideButtons;
    }

    /**
     * Elements 1 to 3 set the three labels. Element 4 replaces the container content with a
     * padded, scrollable label holding the text, which event 13 can undo in protocol mode. Other
     * values do nothing.
     */
    @Override
    public void setTextLine(int element, String text) {
        if (element == 1)
            if (line1Label != null) line1Label.setText(text);
        if (element == 2)
            if (line2Label != null) line2Label.setText(text);
        if (element == 3)
            if (line3Label != null) line3Label.setText(text);
        if (element == 4) {
            final ScrollView scrollView = new ScrollView(ctx);
            LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(ctx);
            mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout subLayout = GlobalFunctions.createVerticalLayout(ctx);
            subLayout.addView(GlobalFunctions.createLabel(ctx, text, LabelStyle.STANDARD), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(subLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mainLayout.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);

            customViewContainer.removeAllViews();
            customViewContainer.addView(mainLayout);
        }
    }

    /**
     * Replaces the click handlers set in createButtons. Presses then only call the given
     * listeners, with no logging, routing, keyboard hiding or dismiss. The four positive buttons
     * share agree, and Abort and No share abort.
     */
    @Override
    public void setButtonListeners(OnClickListener abort, OnClickListener agree) {
        buttonYes.setOnClickListener(agree);
        buttonContinue.setOnClickListener(agree);
        buttonContinueWithCancel.setOnClickListener(agree);
        buttonSkip.setOnClickListener(agree);
        buttonAbort.setOnClickListener(abort);
        buttonNo.setOnClickListener(abort);
    }

    /**
     * Caps the dialog size. Phones get the parent width minus 20 dp and other models 60% of it;
     * the height is the parent height minus 20 dp. Example: a 1000 px wide parent on a tablet
     * gives at most 600 px. AT_MOST lets smaller content shrink below the cap.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = ctx.getModel() == BaseModel.PHONE ? parentWidth - GlobalFunctions.getDIP(ctx, 20) : (int) ((double) parentWidth * 0.6);
        int height = parentHeight - GlobalFunctions.getDIP(ctx, 20);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    /**
     * Spacers exist only in the variant layout, where they centre or separate the fixed-size
     * buttons. In the general layout buttons are weighted and need none.
     */
    private void addFill() {
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            View w = new View(getContext());
            w.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.FILL, 1));
            buttonBar.addView(w);
        }
    }

    /**
     * One listener and one title serve all four positive buttons. The listener is no longer
     * reached once setButtonListeners has replaced the click handlers.
     */
    public void setPositiveButton(CharSequence title, OnClickListener positiveListener) {
        positiveCustomListener = positiveListener;
        this.buttonContinue.setText(title);
        this.buttonContinueWithCancel.setText(title);
        this.buttonSkip.setText(title);
        this.buttonYes.setText(title);
    }

    /**
     * One listener and one title serve Abort and No, with the same limit after setButtonListeners.
     */
    public void setNegativeButton(CharSequence title, OnClickListener negativeListener) {
        negativeCustomListener = negativeListener;
        this.buttonAbort.setText(title);
        this.buttonNo.setText(title);
    }

    public void setYesEnabled(boolean e) {
        buttonYes.setEnabled(e);
    }

    public void setNoEnabled(boolean e) {
        buttonNo.setEnabled(e);
    }

    public void setContinueEnabled(boolean e) {
        buttonContinue.setEnabled(e);
    }

    public void setContinueWithCancelEnabled(boolean e) {
        buttonContinueWithCancel.setEnabled(e);
    }

    public void setAbortEnabled(boolean e) {
        buttonAbort.setEnabled(e);
    }

    public void setSkipEnabled(boolean e) {
        buttonSkip.setEnabled(e);
    }

    /**
     * Lets the anonymous runnables and listeners reach the dialog, since inside them "this" names
     * the inner object.
     */
    private CustomDialog getDialog() {
        return this;
    }

    /**
     * Serves the same purpose as getDialog, used by the overlay click handler.
     */
    private CustomDialog getThis() {
        return this;
    }

    // CarDataListener
    @Override
    public void notifyCar(CarEvent e) {

    }
}
