package com.valvirex.iidcontrolbase.model;

/**
 * The kind of a web service request (WebRequestData.getCommand), which tells its listener how to read the reply.
 */
public enum WebEvent {
    WEB_GOT_ACTIVATION,
    WEB_GOT_BUILDFILE,
    WEB_GOT_COMMENT_LIST,
    WEB_GOT_COPI_POSITIONS,
    WEB_GOT_DB,
    WEB_GOT_FILE,
    WEB_GOT_IMAGEFILE,
    WEB_GOT_PROGRESS_UPDATE,
    WEB_GOT_REGISTRATION,
    WEB_GOT_VENDORS,
    WEB_LOGIN,
    WEB_ONLINE_CHECK,
    WEB_UPDATED_FRIENDS,
    WEB_UPLOADED_FILE
}
