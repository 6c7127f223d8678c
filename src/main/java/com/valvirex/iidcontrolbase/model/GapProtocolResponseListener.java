package com.valvirex.iidcontrolbase.model;

import android.view.View;

import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

/**
 * Listener for the protocol's responses to the HUD dialog: GapProtocolModel sends it the response
 * codes and lets the caller set its text lines and buttons.
 */
public interface GapProtocolResponseListener 
{
    /**
     * Receives a protocol response code for the HUD.
     *
     * @param state the response code
     */
    void notifyResponseListener(int state);

    /**
     * Sets which buttons the HUD shows.
     *
     * @param mode the buttons to show
     */
    void setButtonMode(DialogButtons mode);

    /**
     * Sets whether the HUD hides its buttons.
     *
     * @param shouldHideButtons true to hide them
     */
    void setShouldHideButtons(boolean shouldHideButtons);

    /**
     * Sets one line of the HUD text.
     *
     * @param line the line number
     * @param text the text to show
     */
    void setTextLine(int line, String text);

    /**
     * Replaces the listeners of the HUD buttons.
     *
     * @param negative the listener of the abort/no buttons
     * @param positive the listener of the agree/continue buttons
     */
    void setButtonListeners(View.OnClickListener negative, View.OnClickListener positive);
}
