package com.valvirex.iidcontrolbase.gui;

import android.text.SpannableString;

import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

/**
 * The screen that shows the loading of a vehicle (LoadingFragment, EcuValidationFragment,
 * MapConnectFragment): FileLoadingManager reports each step, the progress and every question or
 * error to it through these methods.
 */
public interface FileLoadingInterface {

    /**
     * Returns the login options of the screen, or null when it has none.
     */
    LoginOptions getLoginOptions();

    /**
     * Shows the state of one loading step.
     *
     * @param step  The step
     * @param state The new state of that step
     */
    void newStateForStep(int step, int state);

    /**
     * Returns the value the progress bar shows.
     */
    int getProgressBarValue();

    /**
     * Sets the value the progress bar shows.
     */
    void setProgressBarValue(float value);

    /**
     * Sets the text shown with the progress bar.
     */
    void setProgressBarLabel(String label);

    /**
     * Called when all files are loaded.
     */
    void finishLoading();

    /**
     * Called each time a file download ends, while more are left.
     */
    void notifyDownloadFilesLeft();

    void notifyEcuValidationStarted();

    void notifyEcuValidationEnded();

    /**
     * Asks the user to authenticate the tool in the given mode.
     */
    void requestAuthWithMode(int mode);

    /**
     * Opens the task dialog that runs a tool task during loading.
     *
     * @param listener The listener that receives the task replies
     */
    void createTaskDialog(GapProtocolListener listener);

    /**
     * Asks the user to name the vehicle.
     *
     * @return <code>true</code> when loading may go on, <code>false</code> to stop it here
     */
    boolean createAlertDialog_NameVehicle();

    void createAlertDialog_BadTool();

    void createAlertDialog_InBootloader();

    void createAlertDialog_InvalidState();

    void createAlertDialog_LoadingError();

    void createAlertDialog_FailedLocateFiles();

    /**
     * Tells the user that the vehicle files do not match the tool version.
     *
     * @param fileVersion The version of the files
     * @param newVersion  The version the tool expects
     * @param fullMessage The whole message to show
     */
    void createAlertDialog_WrongVersion(String fileVersion, String newVersion, SpannableString fullMessage);

    void createCustomDialog_NoInternet();

    /**
     * Tells the user that the tool is bound to another account or vehicle.
     */
    void createCustomDialog_ToolBound(String message);

    void askRegistration(boolean firstTry);

    void switchToRegistration();

    boolean isRetryingRegistration();

    void setRetryingRegistration(boolean retrying);

    void askCodeConfirmation(boolean firstTry);

    void switchToCodeConfirmation();

    boolean isRetryingCodeConfirmation();

    void setRetryingCodeConfirmation(boolean retrying);
}
