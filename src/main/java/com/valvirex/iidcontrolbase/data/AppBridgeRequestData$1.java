package com.valvirex.iidcontrolbase.data;

import android.content.DialogInterface;

/**
 * Click listener that holds the request.
 */
class AppBridgeRequestData$1 implements DialogInterface.OnClickListener {
    final AppBridgeRequestData requestData;

    AppBridgeRequestData$1(AppBridgeRequestData requestData) {
        this.requestData = requestData;
    }

    /**
     * Ignores every button.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
