package com.valvirex.iidcontrolbase.gui.web;

/**
 * A WebAsyncObject that stands for nothing but its own upload: the data travels in the request
 * parameters, so the object only carries the async id and a type chosen by the caller (for example
 * "faults" or "assemblyResolution"). Such types are not rebound by WebDataModel, so a retried raw
 * upload is sent again with its stored parameters alone.
 */
public class RawWebAsyncObject implements WebAsyncObject {
    private int asyncId;
    private String asyncType = "";

    @Override
    public int getAsyncId() {
        return asyncId;
    }

    @Override
    public void setAsyncId(int asyncId) {
        this.asyncId = asyncId;
    }

    @Override
    public String getAsyncType() {
        return asyncType;
    }

    /**
     * Sets the kind of upload this object stands for.
     */
    public void setAsyncType(String asyncType) {
        this.asyncType = asyncType;
    }
}
