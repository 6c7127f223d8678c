/*
 * Represents one outgoing message with destination, type and subtype header values and an optional
 * payload. It serializes these into a framed byte packet with a one-byte additive checksum. equals
 * compares the three header values and the payload buffers.
 */
package com.valvirex.iidcontrolbase.data;

import java.nio.ByteBuffer;

public class GapMessageData {

	private final int messageType;
	private final int messageSubtype;

	private int messageDestination;
	public int getMessageDestination() {
		return messageDestination;
	}
	public void setMessageDestination(int destination) {
		this.messageDestination = destination;
	}

	private final ByteBuffer messageData;    
	private ByteBuffer getMessageData() {
        return this.messageData;
    }
	
	public int getMessageType() {
		return messageType;
	}
	public int getMessageSubtype() {
		return messageSubtype;
	}	

	public GapMessageData(int messageType, int messageSubtype,
			int messageDestination, ByteBuffer messageData)
	{
		this.messageType = messageType;
		this.messageSubtype = messageSubtype;
		this.messageDestination = messageDestination;
		this.messageData = messageData;
	}

	/**
	 * The frame is ';', payload length low byte then high byte, destination, type, subtype,
	 * payload, checksum, so its size is 7 plus the payload's backing-array length. The checksum is
	 * the low byte of the sum of destination, type, subtype and each payload byte read as signed.
	 * With destination 1, type 2, subtype 3 and no payload, the packet is ';',0,0,1,2,3,6.
	 */
	public ByteBuffer getMessageBuffer()
	{
		int dataLength = 0;
		if (this.getMessageData() != null) {
			dataLength = this.getMessageData().array().length;
		} 
		
		ByteBuffer answer = ByteBuffer.allocate(7 + dataLength);
		answer.put((byte) ';'); 
		answer.put((byte)(dataLength & 0xFF));
		answer.put((byte)((dataLength>>8) & 0xFF));
		answer.put((byte) this.getMessageDestination());
		answer.put((byte) this.getMessageType());
		answer.put((byte) this.getMessageSubtype());

		int crc = this.getMessageDestination()+this.getMessageType()+this.getMessageSubtype();
		for (int i=0; i<dataLength; i++) {
			crc += this.getMessageData().get(i);
		}

		if (dataLength > 0) {
			answer.put(this.getMessageData().array());
		}

		answer.put((byte) (crc & 0xFF));

		return answer;
	}
	
	/**
	 * The buffer's position is left after the checksum, but array() still returns the whole
	 * packet.
	 */
	public byte[] getMessage() {
		return this.getMessageBuffer().array();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		
		GapMessageData gmd = (GapMessageData) o;
		
		boolean headersFine = false;
		if (gmd.messageType == this.messageType && gmd.messageSubtype == this.messageSubtype &&
			gmd.messageDestination == this.messageDestination) {
			headersFine = true;
		} else {
			return false;
		}
		
		// Payloads compare with ByteBuffer.equals, which looks at the remaining bytes from each
		// position; two null payloads count as equal.
		boolean datasFine = ((gmd.messageData != null) ? gmd.messageData.equals(this.messageData) : (this.messageData == null));
		
		return (datasFine && headersFine);
	}
}
