/*
 * Base class that holds the state of one web request: the WebEvent command, the listeners, the
 * reply status, and the received bytes with their progress counters. Subclasses supply
 * parseRequest. The other members are plain fields reached through accessors, with no logic that
 * links them.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.web.WebAsyncRequest;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.ByteBuffer;


public abstract class WebRequestData {
    private WebDataListener listener;

    private WebDataListener wantedReceiver;
    private String commandString = "";
    protected WebEvent command;
    /**
     * Public even though it has accessors, so it can be changed without going through
     * setCurrentFile.
     */
    public ExtraFileData currentFile;
    protected WebReply responseResult;
    private int receivedBytes;
    /**
     * No buffer is allocated here; it stays null until setReceivedData is called.
     */
    protected ByteBuffer receivedData;
    /**
     * Nothing in this class derives progress from receivedBytes or expectedLength; each of them
     * changes only through its own setter.
     */
    private float progress;
    private int expectedLength;
    private WebAsyncRequest asyncRequest;
    private boolean isSilentRequest;

    /**
     * Starts with the reply in progress and no wanted receiver; commandString starts empty and the
     * other fields keep their Java defaults.
     */
    public WebRequestData(WebEvent event){
        command = event;
        wantedReceiver = null;
        responseResult = WebReply.WEB_REPLY_IN_PROGRESS;
    }

    public WebDataListener getListener() {
        return listener;
    }

    public void setListener(WebDataListener listener) {
        this.listener = listener;
    }

    public WebDataListener getWantedReceiver() {
        return wantedReceiver;
    }

    public void setWantedReceiver(WebDataListener wantedReceiver) {
        this.wantedReceiver = wantedReceiver;
    }

    public String getCommandString() {
        return commandString;
    }

    public void setCommandString(String commandString) {
        this.commandString = commandString;
    }




    /**
     * Subclasses implement this to read a request string; its String parameter is separate from
     * the WebEvent command field.
     */
    public abstract void parseRequest(String command);

    public ExtraFileData getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(ExtraFileData currentFile) {
        this.currentFile = currentFile;
    }

    public WebReply getResponseResult() {
        return responseResult;
    }

    public void setResponseResult(WebReply responseResult) {
        this.responseResult = responseResult;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(int receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public WebEvent getCommand() {
        return command;
    }

    public void setCommand(WebEvent command) {
        this.command = command;
    }

    public ByteBuffer getReceivedData() {
        return receivedData;
    }

    public void setReceivedData(ByteBuffer receivedData) {
        this.receivedData = receivedData;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getExpectedLength() {
        return expectedLength;
    }

    public void setExpectedLength(int expectedLength) {
        this.expectedLength = expectedLength;
    }

    public WebAsyncRequest getAsyncRequest() {
        return asyncRequest;
    }

    public void setAsyncRequest(WebAsyncRequest asyncRequest) {
        this.asyncRequest = asyncRequest;
    }

    public boolean isSilentRequest() {
        return isSilentRequest;
    }

    public void setSilentRequest(boolean silentRequest) {
        isSilentRequest = silentRequest;
    }

}
