package com.valvirex.iidcontrolbase.gui.lv;

/**
 * Receives the sharing choice made in ShareSelectionFragment.
 */
public interface ShareSelectionDelegate {

    /**
     * Called when the user confirms the sharing screen.
     *
     * @param sharingCode the chosen groups and friends as keys, e.g. "&lt;g3&gt;&lt;f7&gt;", or
     *                    "" when the log stays private
     */
    void generatedSharingCode(String sharingCode);
}
