package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.GapQueryData;

/**
 * Receives the answer of a query sent to the tool through GapProtocolModel.
 */
public interface GapProtocolListener {

    /**
     * Called when the tool answered a query of this listener, or when the query ended without an
     * answer.
     *
     * @param data the query, with its answer and state
     */
    void notifyListener(GapQueryData data);
}
