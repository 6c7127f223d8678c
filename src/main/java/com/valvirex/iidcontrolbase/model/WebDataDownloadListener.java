package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.WebRequestData;

/**
 * Follows the progress of the downloads of WebDataModel. Registered with
 * WebDataModel.addDownloadListener.
 */
public interface WebDataDownloadListener {

    /**
     * Called each time more of a request's reply has been received.
     *
     * @param data the running request, with its received bytes and progress
     */
    void notifyWebProgress(WebRequestData data);
}
