package com.valvirex.iidcontrolbase.model;

/**
 * The state of a web service request (WebRequestData.getResponseResult): still running, answered, failed, or no internet.
 */
public enum WebReply {
    WEB_REPLY_FAIL,
    WEB_REPLY_IN_PROGRESS,
    WEB_REPLY_NO_INTERNET,
    WEB_REPLY_VALID
}
