package com.valvirex.iidcontrolbase.gui.web;

/**
 * An object whose upload to the web service may be queued and retried later (a log, a sublog, a
 * process log, a CCF log, or a raw upload such as faults or assemblies).
 * <p>
 * WebDataModel stamps the object with the async id of the queued request the first time it is
 * sent, and the id is what lets the queued request find its object again after a restart. The
 * async type names the kind of object ("log", "sublog", "processLog", "ccf", ...); WebDataModel
 * copies it into the queued request and uses it to rebind the listener and the object.
 */
public interface WebAsyncObject {

    /**
     * Returns the id of the queued request that carries this object, or 0 when it has none yet.
     */
    int getAsyncId();

    /**
     * Stores the id of the queued request that carries this object.
     */
    void setAsyncId(int asyncId);

    /**
     * Returns the kind of object, as matched by WebDataModel when it rebinds queued requests.
     */
    String getAsyncType();
}
