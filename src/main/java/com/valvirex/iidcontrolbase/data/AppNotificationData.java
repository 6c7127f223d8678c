package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A notice the web service sends to the app: its number, its message in the user's language,
 * whether it is shown only once, whether it blocks the app (no button to close it) and whether
 * closing it disconnects the tool.
 */
@Getter
@Setter
public class AppNotificationData {
    private int notificationID;
    private String languageMessage = "";
    private boolean oneTime = false;
    private boolean blocking = false;
    private boolean disconnect = false;
}
