/*
 * Runs one configurable task screen: it builds its form from the current TaskData held by
 * CarDataModel, lets the user edit writable fields through a pop-up dialog, and sends the entered
 * values or runs the task's named actions when Send, Abort or Back is pressed. Named actions
 * ("main", "colorLabels", ids containing "async", "onLayoutChange", "onToolTaskEnd", "onReply_…")
 * are looked up in task.getActions() and run with this fragment as their listener. Car events,
 * protocol query results and response states arrive through the three listener interfaces and
 * drive refresh, warnings and quitting. A 20 ms Handler loop polls the async actions from first
 * resume until onBeingKilled. Edits share the editPos/charactersDeleted/charactersAdded fields
 * between the dialog's TextWatcher and isEnteredValueValid, and isSettingText keeps the fragment's
 * own text writes from being treated as typing.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskCommandData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.GapProtocolResponseListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TaskFragment extends BaseFragment implements CarDataListener, GapProtocolListener, GapProtocolResponseListener {

    /**
     * Taken from CarDataModel's current task in onCreateView; every other method reads and changes
     * this shared object, including its title, button and action stacks, whose last element is
     * treated as the current value.
     */
    public TaskData task;
    private CustomTaskViewGroup customTaskViewGroup;
    private Handler handler;
    /**
     * Filled by launchAsyncAction with every action whose id contains "async"; doActionsRunnable
     * walks this list on each pass.
     */
    private ArrayList<TaskActionData> asyncActions;
    private CustomDialog theDialog;
    private GapProtocolListener listener;
    /**
     * The read-only field whose dialog is open; the dialog's OK and Cancel handlers and
     * commitEnteredValue write back into it.
     */
    private EditText editedTextField;
    /**
     * These three are set by the dialog's beforeTextChanged from the pending edit (start, deleted
     * count, added count) and read by isEnteredValueValid to rebuild mask data; opening a dialog
     * resets them to field length, 0 and 0.
     */
    private int editPos;
    private int charactersDeleted;
    private int charactersAdded;
    private TaskButton sendButton;
    /**
     * Guards quit so the fragment switch happens once even when quit is reached through more than
     * one path.
     */
    private boolean alreadyQuitting = false;
    /**
     * True while the fragment writes text itself; the TextWatcher skips capture and validation
     * then, so a programmatic setText is not handled like a keystroke.
     */
    private boolean isSettingText = false;
    private TaskButton abortButton;
    /**
     * Set when the task is being dismissed or has finished; abortClicked then switches fragments
     * directly instead of sending a request.
     */
    private boolean isQuitting = false;
    /**
     * Makes the first-resume setup (main action, async polling, field fill) run once, not on every
     * resume.
     */
    private boolean hasBeenInitialized = false;


    /**
     * Polling loop for async actions: each pass adds one to tick and runs every action whose
     * getTick divides it, then reposts itself. With a 20 ms delay, an action whose tick is 5 runs
     * on passes 5, 10, 15 and so on, roughly every 100 ms.
     */
    private final Runnable doActionsRunnable = new Runnable()
    {
        int tick = 0;
        @Override
        public void run()
        {
            tick++;
            // onBeingKilled sets handler to null, so a pass that is already queued ends here
            // without reposting, which stops the loop.
            if (handler == null){
                return;
            }
            for (TaskActionData myaction : asyncActions) {
                if (tick % myaction.getTick() == 0) {
                    // Actions run only while CarDataModel still has a current task; the loop
                    // itself keeps going either way.
                    if (CarDataModel.getSharedInstance().getCurrentTask()!=null){
                        myaction.execute(null, listener);
                    }
                }
            }
            handler.postDelayed(this, 20);
        }
    };
    /**
     * Used by assignValuesToFields to retry later when the view group does not exist yet.
     */
    private final Runnable newValueRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            assignValuesToFields();
        }
    };

    /**
     * Builds the screen in this order: task setup, the field view group, a click-to-edit dialog
     * for each writable field, the bottom bar with Abort and Send, and a final REFRESH_NEEDED. The
     * event must come last because notifyCar reads sendButton and abortButton.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        listener =this;
        task = CarDataModel.getSharedInstance().getCurrentTask();
        // Resets the warning answer; notifyListener sets it to 1 or 0 from the user's answer and
        // compares it with 2 when the task finishes.
        task.setWarningResult(-1);
        setViewName(task.getTitle());

        LinearLayout mainlayout = GlobalFunctions.createVerticalLayout(getActivity());
        mainlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setTimerActive(true);
        customTaskViewGroup = new CustomTaskViewGroup(getActivity().getApplicationContext(),getBaseActivity(),this);
        customTaskViewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        customTaskViewGroup.setTaskData(task);
        customTaskViewGroup.setFocusable(true);
        customTaskViewGroup.setFocusableInTouchMode(true);
        getBaseActivity().goFullscreen(true);
        // Each field shown in the view group is set up once here; its key is captured by the click
        // listener below to find its TaskFieldData later.
        for (String key : customTaskViewGroup.getFieldViewContainer().keySet()){
            TaskFieldData fData =  task.getFields().get(key);
            final EditText myEditText = (customTaskViewGroup.getFieldViewContainer().get(key)).field;

            // For a "jump" command in colorLabels whose second argument names this field, the
            // numeric value of the variable named by the third argument is copied into both the
            // field's text and its own variable. colorLabels then runs for this field, so it runs
            // once per field key.
            if (task.getActions().containsKey("colorLabels")){
                for (TaskCommandData cData : task.getActions().get("colorLabels").getCommandList()){
                    if (cData.getType().equalsIgnoreCase("jump") && cData.getArgs()[1].equalsIgnoreCase(key)){
                        myEditText.setText(String.valueOf(task.getVariableForName(cData.getArgs()[2],null).getNumericValue()));
                        task.getVariableForName(cData.getArgs()[1],null).setNumericValue(task.getVariableForName(cData.getArgs()[2],null).getNumericValue());
                    }
                }
                (task.getActions().get("colorLabels")).execute(null,this);
            }
            // Check for valid background on fields (this is done once)
            if (fData.getValidAction() != null) {
                // The valid action is run once with this field's view so it can set the field's
                // starting look; an unknown action name is skipped.
                final TaskActionData validAction = task.getActions().get(fData.getValidAction());
                if (validAction != null) {
                    validAction.execute(fData.getFieldView(), this);
                }
            }
            // A writable field that shows validity by color starts with the negative color until a
            // value is committed.
            if (fData.isCanWrite() && fData.isValidWithColor()) {
                myEditText.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),R.attr.color_text_negative));
            }
            // The field itself takes no keyboard input and no focus, so a tap only fires the click
            // listener, and all editing happens in the dialog.
            myEditText.setInputType(InputType.TYPE_NULL);
            myEditText.setFocusable(false);


            // Only writable fields get the edit dialog; read-only fields stay display-only.
            if (fData.isCanWrite()) {
                myEditText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // The tapped view is remembered so the dialog's buttons and
                        // commitEnteredValue can write back to it.
                        editedTextField = (EditText) v;
                        final EditText input = GlobalFunctions.createEditText(getBaseActivity(),"",EditTextStyle.Dialog);
                        input.setText(editedTextField.getText());

                        // Visible-password variation plus no-suggestions keeps the keyboard from
                        // offering suggestions or autocorrect, which would change masked or hex
                        // text.
                        int inputType = InputType.TYPE_CLASS_TEXT;
                        inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                        inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        input.setInputType(inputType);

                        //Add textWatcher
                        input.addTextChangedListener(new TextWatcher() {

                            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                                // Only user edits are recorded; the recorded position and counts
                                // feed the mask rebuild in isEnteredValueValid.
                                if (!isSettingText) {
                                    editPos = start;
                                    charactersDeleted = count;
                                    charactersAdded = after;



                                    // A single-character delete with no selection is taken as
                                    // backspace. For a mask field, if the deleted position is a
                                    // fixed mask character, editPos moves left to the nearest
                                    // special position. With special positions 0, 1, 3 and 4 and a
                                    // fixed separator at 2, a backspace at 2 moves editPos to 1,
                                    // so the data character before the separator is removed.
                                    if (input.getSelectionStart() == input.getSelectionEnd()) {
                                        if (charactersDeleted == 1 && charactersAdded==0) {

                                            final TaskVariableData myVarData = task.getFields().get(key).getVar();
                                            // Backspace was pressed
                                            if (myVarData.getType().equalsIgnoreCase("mask")) {
                                                while (editPos > 0 && !myVarData.isSpecialChar(
                                                        myVarData.getMask().substring(editPos, editPos + 1))) {
                                                    editPos--;
                                                    if (editPos == 0) {
                                                        // Reached the start of the mask
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            public void onTextChanged(CharSequence s, int start, int before,int count) {

                            }

                            public void afterTextChanged(Editable s) {
                                // Validation runs only after a dialog exists, and
                                // isEnteredValueValid writes the text back through writeText. That
                                // write calls this method again with isSettingText true, so
                                // validation does not run twice.
                                if (theDialog != null && !isSettingText) {
                                    validateDialogButtons(input, key);
                                }
                                // Resets the flag after any change, so a later user keystroke is
                                // always captured even if a write left it set.
                                isSettingText = false;
                            }
                        });
                        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        TaskFieldData taskField = task.getFields().get(key);
                        TaskVariableData taskVarData = taskField.getVar();
                        LinearLayout myLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                        myLayout.setTag("uniqueLayout");
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        myLayout.setLayoutParams(params);
                        TextView validText = GlobalFunctions.createLabel(getBaseActivity(),taskField.getTypeDefinition().getEditMessage(),LabelStyle.STANDARD_CENTERED);
                        validText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        validText.setPadding(0,0,0,GlobalFunctions.getDIP(getBaseActivity(),5));
                        myLayout.addView(validText);
                        myLayout.addView(input);


                        AppLogging.log(AppLogging.LOG_GUI, 1, "Editable field");

                        final CustomDialog dialog = new CustomDialog(getBaseActivity(), myLayout, DialogButtons.CONTINUE_ABORT);
                        // OK stores the dialog text in the variable: "num" variables take the
                        // parsed integer in both numeric and string form, other types take the raw
                        // text. An empty dialog keeps the field's existing text instead, so OK on
                        // a cleared input never blanks the value.
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            TaskVariableData taskVarData1 = task.getFields().get(key).getVar();
                            // Only a non-empty entry is copied back into the on-screen field; the
                            // else branch re-reads the field's current text.
                            if (!input.getText().toString().equals("")) {
                                if (taskVarData1.getType().equals("num")) {
                                    int num = GlobalFunctions.tryParseInt(input.getText().toString());
                                    if (num != -123456) {
                                        taskVarData1.setNumericValue(num);
                                        taskVarData1.setStringValue(String.valueOf(num));
                                    }
                                } else {
                                    taskVarData1.setStringValue(input.getText().toString());
                                }

                                editedTextField.setText(input.getText());
                            }
                            else{
                                if(taskVarData1.getType().equals("num")) {
                                    int num = GlobalFunctions.tryParseInt(editedTextField.getText().toString());
                                    if (num != -123456) {
                                        taskVarData1.setNumericValue(num);
                                        taskVarData1.setStringValue(String.valueOf(num));
                                    }
                                }
                                else{
                                    taskVarData1.setStringValue(editedTextField.getText().toString());
                                }
                            }
                            getBaseActivity().forceLoseFocus();
                            // Commit runs after the variable update so type-specific storage and
                            // the valid color come from the final text.
                            commitEnteredValue(editedTextField, key);
                            if (task.getFields().get(key).isValidWithColor()){
                                customTaskViewGroup.getFieldViewContainer().get(key).field.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),R.attr.color_task_valid_field));
                            }
                            // colorLabels runs again after every commit so label colors follow the
                            // new value.
                            if (task.getActions().containsKey("colorLabels")){
                                task.getActions().get("colorLabels").execute(null, getThis());
                            }
                            if (editedTextField != null) {
                                InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editedTextField.getWindowToken(),0);
                            }
                        });
                        // Cancel copies the field's displayed text back into the variable's string
                        // value, dropping any partial entry made in the dialog.
                        dialog.setNegativeButton(getResources().getString(R.string.cancel_string), view -> {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                            getBaseActivity().forceLoseFocus();
                            // The whole string value is overwritten here, so for a mask field any
                            // mask data changed during the dialog is replaced by the field's text.
                            task.getFields().get(key).getVar().setStringValue(editedTextField.getText().toString());
                            if (editedTextField != null) {
                                InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editedTextField.getWindowToken(),0);
                            }
                        });
                        // The dialog is first seeded with the field's text, then overwritten with
                        // the variable's string value, or with strippedMaskFromOffset(0) when that
                        // value is empty.
                        isSettingText = true;
                        writeText(input,editedTextField.getText().toString());
                        isSettingText = false;


                        if (task.getFields().get(key).getVar().getStringValue().length()==0){
                            writeText(input,taskVarData.strippedMaskFromOffset(0));
                        }
                        else {
                            writeText(input,task.getFields().get(key).getVar().getStringValue());
                        }

                        dialog.setCancelableOnTouchOutside(false);
                        dialog.setCancelableOnBack(false);
                        // Storing the dialog turns on validation in afterTextChanged for this and
                        // later edits.
                        theDialog = dialog;
                        dialog.create();
                        // With the cursor at the end and zero deleted and added characters, the
                        // first validation leaves the mask data unchanged; it only reformats,
                        // places the cursor and sets the button mode for the starting text.
                        editPos = editedTextField.getText().length(); //Default Cursor Index
                        charactersDeleted = 0;
                        charactersAdded = 0;
                        validateDialogButtons(input, key);
                        // selectTextForInput with a zero span places a cursor, here after the
                        // variable's current string value.
                        selectTextForInput(input,taskVarData.getStringValue().length(),0);
                        getBaseActivity().forceLoseFocus();
                        input.requestFocus();

                        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT, null);

                    }
                });
            }
        }

        ToolBarView bottomBar = GlobalFunctions.createToolBarView(getBaseActivity());
        bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));

        // The last element of each title stack is the current title; an empty current title hides
        // that button.
        boolean sendIsEmpty= task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1).equals("");
        boolean abortIsEmpty= task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1).equals("");
        abortButton = new TaskButton(getActivity());
        abortButton.setText(task.convertedString(task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1)));
        GlobalFunctions.setButtonStyle(abortButton,ButtonStyle.TEXT_NEGATIVE);
        if (abortIsEmpty){
            abortButton.setVisibility(View.GONE);
        }
        else{
            bottomBar.addButton(abortButton);
            abortButton.setOnClickListener(this::abortClicked);
        }

        sendButton = new TaskButton(getActivity());
        sendButton.setText(task.convertedString(task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1)));
        GlobalFunctions.setButtonStyle(sendButton,ButtonStyle.TEXT_POSITIVE);
        // Send is hidden while a sub-layout is shown, that is whenever the layout stack holds more
        // than its first entry, and also when its title is empty or blank.
        if (sendIsEmpty || task.getLayoutStack().size() != 1){
            sendButton.setVisibility(View.GONE);
        }
        else{
            if (sendButton.getText() != null && sendButton.getText().toString().trim().length()>0) {
                bottomBar.addButton(sendButton);
                sendButton.setOnClickListener(this::sendClicked);
            }
        }

        // Both buttons are registered in the task's button map under fixed keys, hidden or not, so
        // task actions can reach them by name.
        TaskButtonData sendButtonData = new TaskButtonData();
        sendButtonData.setButton(sendButton);
        sendButtonData.setVar(new TaskVariableData());
        sendButtonData.getVar().setView(sendButton);
        task.getButtons().put("bSendButton",sendButtonData);

        TaskButtonData abortButtonData = new TaskButtonData();
        abortButtonData.setButton(abortButton);
        abortButtonData.setVar(new TaskVariableData());
        abortButtonData.getVar().setView(abortButton);
        task.getButtons().put("bAbortButton",abortButtonData);


        LinearLayout iidLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        iidLayout.addView(customTaskViewGroup);
        iidLayout.setBackgroundColor(Color.TRANSPARENT);
        iidLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mainlayout.addView(iidLayout);
        // The bottom bar is added only when at least one of the two button titles is non-empty.
        if (!sendIsEmpty || !abortIsEmpty) {
            mainlayout.addView(bottomBar);
        }
        // Sets the title and button texts through the same path used for later layout changes.
        notifyCar(CarEvent.REFRESH_NEEDED);
        return finalizeFragment(mainlayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener is added and the task file loaded on every resume, matched by removal and
     * saving in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        CarDataModel.getSharedInstance().addListener(this);
        CarDataModel.getSharedInstance().loadTaskFile();

        // First-resume setup: show the About button when the task has help text, run the "main"
        // action, start the async loop, then fill the fields.
        if (!hasBeenInitialized) {

            if (task.getHelp() != null && !task.getHelp().equals("")) {
                aboutButton.setVisibility(View.VISIBLE);
            }


            if (task.getActions() != null) {
                if (task.getActions().get("main") != null) {
                    task.getActions().get("main").execute(null, this);
                }
                launchAsyncAction();
            }
            assignValuesToFields();
            hasBeenInitialized = true;
        }
        if (getView()!=null){
            getView().invalidate();
        }
        goFullscreen(true);
    }


    /**
     * Rebuilds the async list from scratch and starts a new Handler only when at least one action
     * id contains "async"; with none, handler stays null and no loop runs.
     */
    private void launchAsyncAction() {
        resetAsyncList();
        for (TaskActionData action: task.getActions().values()) {
            if (action.getId().contains("async")) {
                asyncActions.add(action);
            }
        }
        if (!asyncActions.isEmpty()) {
            handler = new Handler();
            handler.postDelayed(doActionsRunnable, 20);
        }
    }

    private void resetAsyncList() {
        asyncActions = new ArrayList<>();
    }

    /**
     * Stops car events and saves the task file while the screen is paused, and leaves fullscreen.
     */
    @Override
    public void onPause() {
        super.onPause();
        CarDataModel.getSharedInstance().removeListener(this);
        CarDataModel.getSharedInstance().saveTaskFile();
        goFullscreen(false);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    /**
     * Teardown: resets the tool mode, stops car events, cancels the polling loop and clears
     * handler so a pass already queued also stops, then returns the activity to user-chosen
     * orientation.
     */
    @Override
    public void onBeingKilled() {
        GapProtocolModel.setCurrentToolMode(0);
        CarDataModel.getSharedInstance().removeListener(this);
        if (handler != null) {
            handler.removeCallbacks(doActionsRunnable);
        }
        handler = null;
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onBeingKilled();
    }

    /**
     * System back never leaves directly; it runs the task's back handling and reports back as not
     * allowed.
     */
    @Override
    public boolean backAllowed() {
        this.onBackPressed();
        return false;
    }

    /**
     * The current back action runs first; failing that, the current abort action runs with the
     * abort button. All three branches return IGNORE, so leaving the task is up to the actions.
     */
    @Override
    public BaseBackAction onBackPressed() {
        if(!task.getBackActionStack().get(task.getBackActionStack().size()-1).equals("")){
            task.getActions().get(task.getBackActionStack().get(task.getBackActionStack().size()-1)).execute(new TaskFieldView(getBaseActivity()),this);
            return BaseBackAction.IGNORE;
        }
        else if(!task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1).equals("")){
            task.getActions().get(task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1)).execute(abortButton,this);
            return BaseBackAction.IGNORE;
        }
        else {
            return BaseBackAction.IGNORE;
        }
    }

    private void goFullscreen(boolean fullscreen){
        getBaseActivity().goFullscreen(fullscreen);
    }

    /**
     * A string counts as an integer when tryParseInt returns something other than -123456; "0" is
     * accepted explicitly as well.
     */
    private boolean isInteger(String str) {
        if (GlobalFunctions.tryParseInt(str) != -123456 || str.equalsIgnoreCase("0")) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a possibly unfinished entry could still become valid. Hex allows only hex
     * digits of any length, num must parse, text always passes, mask is checked position by
     * position, and unknown types fail.
     */
    private boolean isValidFormat(String str, TaskVariableData taskVar) {
        if (taskVar.getType().equalsIgnoreCase("hex")) {
            if (!str.matches("[a-fA-F0-9]*"))
                return false;
        }

        else if (taskVar.getType().equalsIgnoreCase("num")) {
            if (!isInteger(str))
                return false;
        }

        else if (taskVar.getType().equalsIgnoreCase("text")) {
            // Text type doesn't require valid content
            return true;
        }

        else if (taskVar.getType().equalsIgnoreCase("mask")) {
            // Check if string length is too long
            if (str.length() > taskVar.getLength())
                return false;

            // Check if there are enough special characters
            int numSpecialCharsInMask = 0;
            for (int i = 0; i < taskVar.getMask().length(); i++) {
                if (taskVar.isSpecialChar(taskVar.getMask().substring(i, i + 1))) ++numSpecialCharsInMask;
            }
            // Rejects the mask when it has fewer special positions than the unmasked data has
            // characters, meaning the data no longer fits.
            if (numSpecialCharsInMask < taskVar.getDataWithoutMask().length()) {
                return false;
            }

            // Check if form is valid
            if (str.length() == taskVar.strippedMaskFromOffset(0).length()) {
                // A string whose length equals strippedMaskFromOffset(0) is accepted without
                // checking each character.
                return true;
            } else {
                // Walks the entry against the mask: fixed positions must match exactly and special
                // positions must hold an allowed character. The walk stops early once the
                // characters left equal strippedMaskFromOffset of the current position.
                for (int i = 0; i < str.length(); ++i) {
                    String maskChar = taskVar.getMask().substring(i, i + 1);
                    String strChar = str.substring(i, i + 1);
                    if (taskVar.isSpecialChar(maskChar)) {
                        if (!taskVar.isValidSpecialChar(strChar, maskChar)) return false;
                        if (str.length() - (i + 1) == taskVar.strippedMaskFromOffset(i).length()) {
                            // End of string, there are no more characters that need to be verified
                            return true;
                        }
                    } else {
                        // Non-special character
                        if (!maskChar.contentEquals(strChar)) return false;
                    }
                }
            }
        }

        else {
            return false;
        }
        return true;
    }

    /**
     * Final validity check, stricter than isValidFormat: hex must have exactly getLength hex
     * digits, num must lie within min and max inclusive, text must match getLength unless that is
     * 0, and mask must be complete with every position matching. Unknown types fail.
     */
    private boolean isValid(String str, TaskVariableData taskVar) {
        final String MASK_CHAR_IDENTIFIER = "[a-fA-F0-9]{%d}";
        if (taskVar.getType().equalsIgnoreCase("hex")) {
            if (str.length()!=taskVar.getLength()){
                return false;
            }
            // The pattern is built from the string's own length, for example "[a-fA-F0-9]{4}" for
            // four characters, so after the length check it only tests that each character is a
            // hex digit.
            if (str.matches(String.format(Locale.CANADA,MASK_CHAR_IDENTIFIER,str.length()))) {
                return true;
            }
        }

        else if (taskVar.getType().equalsIgnoreCase("num")) {
            if (isInteger(str)) {
                int num = GlobalFunctions.tryParseInt(str);
                // With min 0 and max 255, "255" passes and "256" fails.
                if (num != -123456 && ((num >= taskVar.getMin()) && (num <= taskVar.getMax()))) {return true;}
            }
        }

        else if (taskVar.getType().equalsIgnoreCase("text")) {
            // A length of 0 means text of any length is valid.
            if (str.length() == taskVar.getLength() || taskVar.getLength()==0) return true;
        }

        else if (taskVar.getType().equalsIgnoreCase("mask")) {
            // Check if str is completely filled
            if (str.length() != taskVar.getLength()) return false;

            // Check if form is valid
            for (int i = 0; i < str.length(); ++i) {
                // The loop runs over the string's length, which the check above has made equal to
                // getLength.
                String maskChar = taskVar.getMask().substring(i, i + 1);
                String strChar = str.substring(i, i + 1);
                if (taskVar.isSpecialChar(maskChar)) {
                    // Special character
                    if (!taskVar.isValidSpecialChar(strChar, maskChar)) return false;
                } else {
                    // Non-special character
                    if (!maskChar.contentEquals(strChar)) return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Applies the pending edit and reports whether the result is fully valid. Mask fields rebuild
     * their unmasked data from editPos, charactersDeleted and charactersAdded; other types just
     * rewrite the (maybe upper-cased) text. In both cases the dialog text is rewritten and the
     * cursor placed.
     */
    private boolean isEnteredValueValid(final EditText myEditText,String dataKey) {
        TaskVariableData varData = task.getFields().get(dataKey).getVar();
        String newText = myEditText.getText().toString();
        // Mask types 0 and 2 are upper-cased before use.
        if (varData.getMaskType() == 0 || varData.getMaskType() == 2) {
            newText = newText.toUpperCase();
        }

        // Data is edited in unmasked form: numCharsBeforePos counts special positions before
        // editPos, numAlphaNums counts them up to editPos + charactersDeleted. With special
        // positions 0, 1, 3, 4, editPos 1 and one deletion, these are 1 and 2, so delete(1, 2)
        // removes the second data character.
        if (varData.getType().equalsIgnoreCase("mask")) {
            int index;
            int numCharsBeforePos = 0;

            StringBuilder maskBuilder = new StringBuilder(varData.getDataWithoutMask());
            int numAlphaNums = 0;
            for (index = 0; index < varData.getMask().length() && index < (editPos + charactersDeleted); ++index){
                if (varData.isSpecialChar(varData.getMask().substring(index, index + 1))) {
                    // Mask contains special character
                    if (index < editPos) {
                        // Increase offset so backspace can be implemented
                        numCharsBeforePos++;
                    }
                    ++numAlphaNums;
                }
            }

            // StringBuilder.delete clamps an end past the data length, so deleting near the end of
            // short data removes only what exists.
            if(charactersDeleted > 0) {
                maskBuilder.delete(numCharsBeforePos, numAlphaNums);
            }

            // Each added character that lands on a special mask position and is allowed there is
            // inserted at the data cursor, which then moves right; characters on fixed positions
            // or not allowed are dropped.
            if (charactersAdded > 0) {
                if (numCharsBeforePos > maskBuilder.length()){
                    numCharsBeforePos = maskBuilder.length();
                }
                for (index = editPos; index < varData.getMask().length() && index < (editPos + charactersAdded); ++index) {
                    String maskChar = varData.getMask().substring(index, index + 1);
                    String newChar = newText.substring(index, index+1);
                    // Check if special character
                    if (varData.isSpecialChar(maskChar) && varData.isValidSpecialChar(newChar, maskChar)) {
                        maskBuilder.insert(numCharsBeforePos, newChar);
                        ++ numCharsBeforePos;
                    }
                }
            }

            // Mask is updated, now check if data without mask is valid
            // Temporarily change dataWithoutMask to new data
            String oldString = varData.getDataWithoutMask();
            // The candidate data is put on the variable before the check, and oldString is kept so
            // a rejected edit can be undone.
            varData.setDataWithoutMask(maskBuilder.toString());

            // Check if dataWithoutMask of the valid format
            if (isValidFormat(varData.getStringValue(), varData)) {
                // Accepted: the rebuilt string is shown and the cursor is placed after
                // numCharsBeforePos data characters, skipping fixed mask characters. With special
                // positions 0, 1, 3, 4 and two data characters before the cursor, the loop stops
                // at 3, after the separator.
                writeText(myEditText, varData.getStringValue());

                for (index = 0, numAlphaNums = 0; index < varData.getMask().length(); ++index) {
                    String maskChar = varData.getMask().substring(index, index + 1);
                    if (numAlphaNums < numCharsBeforePos) {
                        // Check if special character
                        if (varData.isSpecialChar(maskChar)) {
                            ++numAlphaNums;
                        }
                    } else {
                        // Check if special character
                        if (varData.isSpecialChar(maskChar)) {
                            // Place cursor behind last character
                            break;
                        }
                    }
                }
                // The return value is full validity, so a well-formed but unfinished mask keeps
                // only the Abort button.
                selectTextForInput(myEditText, index, 0);
                // Format is valid, is it completely valid?
                return isValid(varData.getStringValue(), varData);
            } else {
                // Reset dialog
                int oldEditPos = editPos + charactersDeleted;
                // Rejected: the old data comes back and the cursor returns to where the edit
                // ended, so an invalid keystroke leaves the entry as it was.
                varData.setDataWithoutMask(oldString);
                writeText(myEditText, varData.getStringValue());
                selectTextForInput(myEditText, oldEditPos, 0);
                return false;
            }
        } else {
            // Not a mask type
            writeText(myEditText, newText);
            // Non-mask fields always put the cursor at the end after the rewrite.
            selectTextForInput(myEditText, myEditText.getText().toString().length(), 0);
            return isValid(newText, varData);
        }
    }




    /**
     * All programmatic text writes go through here so the dialog's TextWatcher sees isSettingText
     * and skips the change.
     */
    private void writeText(EditText editText,String text){
        isSettingText = true;
        editText.setText(text);
        isSettingText = false;
    }

    /**
     * Stores a confirmed value by type: hex and mask keep the field text, and num keeps the parsed
     * integer when parsing succeeds. Other types are not stored here; the OK handler has already
     * set their string value.
     */
    private void commitEnteredValue(EditText view, String key) {

        TaskFieldData fData = task.getFields().get(key);
        final TaskVariableData varData = fData.getVar();

        // For these types the value stored is the view text as it stands after the OK handler
        // copied the dialog text into it.
        if (varData.getType().equalsIgnoreCase("hex") || varData.getType().equalsIgnoreCase("mask")) {

            fData.getVar().setStringValue(view.getText().toString());
        }
        else if (varData.getType().equalsIgnoreCase("num")){
            int anInt = GlobalFunctions.tryParseInt(view.getText().toString());
            if (anInt != -123456) {

                fData.getVar().setNumericValue(anInt);
                fData.getVar().setStringValue(String.valueOf(anInt));
            }

            // Numeric fields display the plain value, which Send checks as an integer. The text
            // goes to editedTextField, not to view.
            String modifiedText = String.valueOf(fData.getVar().getNumericValue());
            editedTextField.setText(modifiedText);
        }
        // The valid color is applied only when the field ends up non-empty; an empty field keeps
        // its current background here.
        if (!editedTextField.getText().toString().isEmpty() && fData.isValidWithColor()) {
            editedTextField.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),R.attr.color_task_valid_field));
        }
    }

    /**
     * A current send action on the stack takes over completely; otherwise every writable field is
     * checked and packed into one byte stream and sent.
     */
    private void sendClicked(View button) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send");
        String sendAction = task.getSendButtonActionStack().get(task.getSendButtonActionStack().size()-1);
        if (task.getActions() != null && task.getActions().get(sendAction) != null) {
            task.getActions().get(sendAction).execute((TaskButton)button, this);
        }
        else {
            // j counts the bytes written and becomes the length passed to sendDataStream;
            // read-only fields add nothing.
            byte[] queryBytes = new byte[256];
            byte c;
            int i, j, ii;
            TaskFieldData fData;

            for (i=0, j=0; i<task.getFieldsArray().size(); ++i) {
                fData = task.getFieldsArray().get(i);
                if (!fData.isCanWrite()) {continue;}

                final TaskVariableData varData = fData.getVar();
                // Validity is checked against the on-screen field text, while the bytes come from
                // the variable. One invalid field shows a warning and nothing is sent.
                if (!isValid(fData.getFieldView().field.getText().toString(), varData)) {
                    // Invalid field
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Invalid text field warning");

                    CustomDialog dialog = new CustomDialog(getBaseActivity(),getResources().getString(R.string.warning_string), getResources().getString(R.string.task_contains_invalid_fields_messages),null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                    dialog.create();

                    return;
                } else if (varData.getType().equalsIgnoreCase("num")) {
                    for (ii = 0; ii < varData.getLength(); ++ii) {
                        // Numbers are packed low byte first over getLength bytes: 0x1234 with
                        // length 2 gives 0x34 then 0x12.
                        c = (byte)((fData.getVar().getNumericValue() >> (8 * ii)) & 0xff);
                        queryBytes[j++] = c;
                    }
                } else if (varData.getType().equalsIgnoreCase("hex") || varData.getType().equalsIgnoreCase("mask")) {
                    // Hex and mask values are sent as their ISO-8859-1 character bytes, one byte
                    // per character, getLength of them.
                    byte[] varBytes = fData.getVar().getStringValue().getBytes(StandardCharsets.ISO_8859_1);
                    for (ii = 0; ii < varData.getLength(); ++ii) {
                        queryBytes[j++] = varBytes[ii];
                    }
                }
            }


            GapProtocolModel.sendDataStream(queryBytes,j,null);
        }


    }

    /**
     * A current abort action takes over completely. Otherwise the back action runs if set, and
     * then an empty current title on either the abort or send stack is popped.
     */
    private void abortClicked(View button) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Abort");
        String abortAction = task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1);
        if (task.getActions() != null && task.getActions().get(abortAction) != null) {
            task.getActions().get(abortAction).execute((TaskButton)button, this);
        }
        else{
            if (!task.getBackActionStack().get(task.getBackActionStack().size()-1).equals("")) {
                task.getActions().get(task.getBackActionStack().get(task.getBackActionStack().size() - 1)).execute(new TaskFieldView(getBaseActivity()), this);
                // Popping only empty top titles lets the titles below them become current for the
                // next refresh.
                if (task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size() - 1).equals("")) {
                    task.getAbortButtonTitleStack().remove(task.getAbortButtonTitleStack().size() - 1);
                }
                if (task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size() - 1).equals("")) {
                    task.getSendButtonTitleStack().remove(task.getSendButtonTitleStack().size() - 1);
                }

            }
            else {
                // Exit
                if (!isQuitting) {
                    // While the task is not quitting, Abort sends request 43 instead of leaving;
                    // once isQuitting is set, a second Abort leaves directly.
                    GapProtocolModel.request(43, null);

                } else {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                }
            }

        }
    }

    /**
     * Selects from el for position characters; every call here passes 0, which only moves the
     * cursor to el.
     */
    private void selectTextForInput(EditText view,int el, int position)
    {
        view.setSelection(el, position + el);
    }


    /**
     * Shows what the task has flagged: a pending next task opens the task HUD and becomes ongoing,
     * and a pending warning opens a dialog.
     */
    @Override
    public void updateDisplay() {
        if (task.isNextTaskPending()) {
            getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            task.setNextTaskPending(false);
            task.setNextTaskOngoing(true);
        }
        if (task.isNextWarningPending()) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Display next pending warning");
            CustomDialog dialog = null;
            // Warning type 1 gives a single-button dialog and type 2 a yes/no dialog; any other
            // type shows nothing but still clears the pending flag below.
            if (task.getNextWarningType() == 1) {
                dialog = new CustomDialog(getBaseActivity(),"", task.getNextWarningText(),null, DialogButtons.CONTINUE);
            }
            else if (task.getNextWarningType() == 2) {
                dialog = new CustomDialog(getBaseActivity(),"", task.getNextWarningText(),null, DialogButtons.YES_NO);
            }
            if (dialog != null) {
                dialog.setCallDelegate(this);
                dialog.setMode(HUDMode.USER_TASK);
                dialog.setCancelableOnBack(false);
                dialog.setCancelableOnTouchOutside(false);
                dialog.create();
            }
            // Cleared after the dialog is created, so a warning is shown once even if
            // updateDisplay runs again.
            task.setNextWarningPending(false);
        }
    }

    /**
     * Copies each variable's string value into its field and recolors writable color-checked
     * fields: empty gets the negative color, non-empty the valid color. Without a view group yet,
     * the same work is retried after 500 ms.
     */
    private void assignValuesToFields(){
        String text;
        if (customTaskViewGroup!=null) {
            for (String key : customTaskViewGroup.getFieldViewContainer().keySet()) {
                TaskFieldData fData = task.getFields().get(key);
                final EditText myEditText = (customTaskViewGroup.getFieldViewContainer().get(key)).field;
                if (fData.isCanWrite() && fData.isValidWithColor()) {
                    text = fData.getVar().getStringValue();
                    if (text.isEmpty()) {
                        myEditText.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),R.attr.color_text_negative));
                    } else {
                        myEditText.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(),R.attr.color_task_valid_field));
                    }
                }
                writeText(myEditText,fData.getVar().getStringValue());
            }
        }
        else{
            // A local Handler is used, so this retry is separate from the async loop and is not
            // cancelled in onBeingKilled.
            Handler handler = new Handler();
            handler.postDelayed(newValueRunnable, 500);
        }
    }


    /**
     * Handles dismiss, new field values and refresh; each check is separate, so one event value
     * can trigger only its own branch.
     */
    @Override
    public void notifyCar(CarEvent event) {
        // Dismiss shows the hidden HUD through the model's static response listener, marks the
        // task as quitting and leaves the screen.
        if (event == CarEvent.CUSTOM_TASK_DISMISS) {
            GapProtocolModel.showHiddenHUD(GapProtocolModel.getStaticResponseListener());
            isQuitting = true;
            getThis().quit();
        }

        if (event == CarEvent.TASK_NEW_FIELD_VALUE){
            assignValuesToFields();
        }

        if (event == CarEvent.REFRESH_NEEDED){
            // With only the base layout, the title comes from the task; otherwise the top stack
            // entry is parsed as an index into CarDataModel's task layouts. A stack of ["0", "3"]
            // shows layout 3's "title".
            if (task.getLayoutStack().size()==1) {
                setViewName(task.getTitle());
            }
            else{
                int idx = Integer.parseInt(task.getLayoutStack().get(task.getLayoutStack().size()-1));
                @SuppressWarnings("unchecked") HashMap<String,String> layout = (HashMap<String, String>) CarDataModel.getSharedInstance().getTaskLayouts().get(idx);
                setViewName(layout.get("title"));
            }
            // Button texts follow the current stack tops, so pushing or popping titles takes
            // effect on the next refresh.
            sendButton.setText(task.convertedString(task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1)));
            abortButton.setText(task.convertedString(task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1)));
            if (task.getActions().containsKey("onLayoutChange")){
                TaskActionData action = task.getActions().get("onLayoutChange");
                if (action != null){
                    action.execute(null,this);
                }
            }
            // The view group is refreshed last, after onLayoutChange has had a chance to change
            // the task.
            customTaskViewGroup.refresh();
        }
    }

    /**
     * Leaves fullscreen and switches to a plain BaseFragment going back; alreadyQuitting makes
     * later calls do nothing.
     */
    private void quit(){
        if (!alreadyQuitting) {
            alreadyQuitting = true;
            getBaseActivity().goFullscreen(false);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
        }
    }

    /**
     * Reacts to protocol query states; the checks are separate ifs, so each state runs only its
     * own branch.
     */
    @Override
    public void notifyListener(GapQueryData queryData) {
        // When a tool task finishes: if a next task was ongoing, it ends and "onToolTaskEnd" runs;
        // otherwise the screen quits unless the warning result is 2.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            if (task.isNextTaskOngoing()) {
                task.setNextTaskOngoing(false);
                TaskActionData events = task.getActions().get("onToolTaskEnd");
                if (events != null) {
                    events.execute(null, this);
                }
            }
            else if (task.getWarningResult() != 2) {
                // quit runs here and again through notifyResponseListener(6); alreadyQuitting
                // makes the second call do nothing.
                isQuitting = true;
                quit();
                notifyResponseListener(6);
            }
        }

        // Positive and negative answers record 1 or 0 as the warning result before running the
        // next warning action, so that action can read the answer.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            task.setWarningResult(1);
            TaskActionData events = task.getActions().get(task.getNextWarningAction());
            if (events != null) {
                events.execute(null, this);
            }
        }

        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
            task.setWarningResult(0);
            TaskActionData events = task.getActions().get(task.getNextWarningAction());
            if (events != null) {
                events.execute(null, this);
            }
        }

        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            // Check for onReply_x message
            TaskActionData events;
            // Reply handlers are looked up by message type and subtype from getSuccessResponse, in
            // both the failed and the done branch. Type 5 subtype 2 gives "onReply_5_2_failed"
            // here and "onReply_5_2_success" below.
            String onReplyString = "onReply_" + queryData.getSuccessResponse().getMessageType() + "_" + queryData.getSuccessResponse().getMessageSubtype() +
                    "_failed";
            events = task.getActions().get(onReplyString);
            if (events != null) {events.execute(null,this);}
        }

        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            // Check for onReply_x message
            TaskActionData events;
            String onReplyString = "onReply_" + queryData.getSuccessResponse().getMessageType() + "_" + queryData.getSuccessResponse().getMessageSubtype() +
                    "_success";
            events = task.getActions().get(onReplyString);
            if (events != null) events.execute(null, this);

        }
    }

    /**
     * State 6 quits and state 10 shows the task HUD; other states are ignored.
     */
    @Override
    public void notifyResponseListener(int state) {
        if (state == 6) {
            quit();
        }
        if (state == 10) {
            getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        }
    }

    /**
     * The About button shows the task's help text, run through convertedString, in a single-button
     * dialog.
     */
    @Override
    protected void fragmentInfo() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");
        new CustomDialog(getBaseActivity(),"", task.convertedString(task.getHelp()),null,DialogButtons.CONTINUE).create();
    }

    // OVERRIDE HUD METHODS
    @Override
    public void setShouldHideButtons(boolean state) {

    }

    /**
     * This and the other HUD overrides here are left empty, so those HUD calls have no effect on
     * this fragment.
     */
    @Override
    public void setButtonListeners(View.OnClickListener positive, View.OnClickListener negative) {

    }

    @Override
    public void setButtonMode(DialogButtons mode) {

    }

    @Override
    public void setTextLine(int line, String text) {

    }

    /**
     * Applies the edit and sets the button mode on the model's static response listener: Continue
     * and Abort when the entry is fully valid, only Abort otherwise.
     */
    private void validateDialogButtons(final EditText et, String fieldKey) {
        if (isEnteredValueValid(et,fieldKey)) {
            GapProtocolModel.getStaticResponseListener().setButtonMode(DialogButtons.CONTINUE_ABORT);
        } else {
            GapProtocolModel.getStaticResponseListener().setButtonMode(DialogButtons.ABORT);
        }
    }

    /**
     * Used in the dialog lambdas and notifyCar to pass this fragment as the action listener.
     */
    @Override
    public TaskFragment getThis(){
        return this;
    }

}
