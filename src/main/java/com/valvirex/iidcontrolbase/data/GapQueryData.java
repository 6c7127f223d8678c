package com.valvirex.iidcontrolbase.data;

import android.bluetooth.BluetoothDevice;

import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.util.ArrayList;

/**
 * State for one request/response exchange with a device. It holds the command, the expected
 * responses, retry and timeout counters, and the current protocol stage.
 */
public class GapQueryData {

	// Message sent to the device for this query
	private GapMessageData command;
	public GapMessageData getCommand() {
		return command;
	}
	public void setCommand(GapMessageData command) {
		this.command = command;
	}
	
	// Auxiliary command indicating start of a multi-message result
	private GapMessageData beginResponse;
	public GapMessageData getBeginResponse() {
		return beginResponse;
	}
	public void setBeginResponse(GapMessageData beginResponse) {
		this.beginResponse = beginResponse;
	}
	
	// Indicates success of operation
	private GapMessageData successResponse;
	public GapMessageData getSuccessResponse() {
		return successResponse;
	}
	public void setSuccessResponse(GapMessageData successResponse) {
		this.successResponse = successResponse;
	}

	// Indicates multi-message result entities
	private final ArrayList<GapMessageData> transactionalResponse;
	/**
	 * There is no setter; callers add expected responses to the returned list.
	 */
	public ArrayList<GapMessageData> getTransactionalResponse() {
		return transactionalResponse;
	}
	
	// Defines the mode in which the device needs to be for the query to make sense
	private int requiredMode;
	public int getRequiredMode() {
		return requiredMode;
	}
	public void setRequiredMode(int requiredMode) {
		this.requiredMode = requiredMode;
	}
	
	// Request code for executing the query, for app references afterwards
	private int request;
	public int getRequest() {
		return request;
	}
	public void setRequest(int request) {
		this.request = request;
	}
	
	// Device to communicate with
	private BluetoothDevice device;
	public BluetoothDevice getDevice() {
		return device;
	}
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	// Number of retries allowed for failed query sending
	private int retriesAllowed;
	public int getRetriesAllowed() {
		return retriesAllowed;
	}
	public void setRetriesAllowed(int retriesAllowed) {
		this.retriesAllowed = retriesAllowed;
	}
	
	// Indicates the current stage in the protocol machine
	// Use GapQueryData.QUERY_STATE_*, begins on QUERY_STATE_INIT
	private int queryState;
	public int getQueryState() {
		return queryState;
	}
	public void setQueryState(int queryState) {
		this.queryState = queryState;
	}
	
	// Listener notified about the query
	private GapProtocolListener listener;
	public GapProtocolListener getListener() {
		return listener;
	}
	public void setListener(GapProtocolListener listener) {
		this.listener = listener;
	}
	
	// Inner command timer for timeouts and initial delays
	private int timer;
	public int getTimer() {
		return timer;
	}
	public void setTimer(int timer) {
		this.timer = timer;
	}
	
	// Max inner timer of the current operation
	private int maxTimer;
	public int getMaxTimer() {
		return maxTimer;
	}
	public void setMaxTimer(int maxTimer) {
		this.maxTimer = maxTimer;
	}
	
	public GapQueryData()
	{
		this.command = null;
		
		this.beginResponse = null;
		this.successResponse = null;
		this.transactionalResponse = new ArrayList<GapMessageData>();
		
		this.requiredMode = 0;
		// -1 marks that no request code has been assigned.
		this.request = -1;
		this.device = null;
		// Defaults are five retries, and a timer starting at 0 with a limit of 25 in maxTimer.
		this.retriesAllowed = 5;
		this.queryState = QUERY_STATE_INIT;
		this.listener = null;
		
		this.timer = 0;
		this.maxTimer = 25;
	}
	
	/**
	 * setCommand must be called first; a null command throws NullPointerException.
	 */
	public byte[] getQuery()
	{
		return this.command.getMessage();
	}
	
	/**
	 * Stage values stored in queryState. A new query starts at QUERY_STATE_INIT.
	 */
	public static final int QUERY_STATE_INIT = 0;
	public static final int QUERY_STATE_SENT = 1;
	public static final int QUERY_STATE_STARTED = 2;
	public static final int QUERY_STATE_DONE = 3;
	public static final int QUERY_STATE_RETRYING = 4;
	public static final int QUERY_STATE_FAILED = 5;
	public static final int QUERY_STATE_TASK_DONE = 6;
	public static final int QUERY_STATE_CANCELLED = 7;
	public static final int QUERY_STATE_POSITIVE = 8;
	public static final int QUERY_STATE_NEGATIVE = 9;
}
