package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.WebRequestData;

/**
 * Receives the result of a web service request made through WebDataModel.
 */
public interface WebDataListener {

    /**
     * Called when the request ended; its getResponseResult tells how.
     *
     * @param data the finished request
     */
    void notifyWeb(WebRequestData data);
}
