package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * The remote-control mode of the tool interface. The tool relays a remote session between two
 * apps; its frames for this session carry destination 6 (both ways), and GapProtocolModel hands
 * those it reads to interpretBytes.
 * <ul>
 * <li>Type 1 reports the session state in its subtype (STATE_IDLE to STATE_OPEN); its first data
 * byte, when present, gives this app's role: ROLE_CONTROLLING (this app drives a tool elsewhere)
 * or ROLE_CONTROLLED (a remote app drives this app's tool). State STATE_IDLE ends both roles.</li>
 * <li>Type 2 carries one whole GAP frame of the other side as its data. While controlling, it is
 * a frame of the remote tool and is read as if the own tool had sent it; while controlled, it is a
 * command of the remote app and is passed to the own tool.</li>
 * </ul>
 * While controlling, BluetoothControlModel sends nothing to the own tool. While controlled and the
 * session is open, every frame the own tool sends the app is also sent to the remote app
 * (sendDataPacket).
 */
public class RemoteIIDTModel {

    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_WAITING_PEER = 2;
    public static final int STATE_AUTHENTICATING = 3;
    public static final int STATE_LINKING = 4;
    public static final int STATE_OPEN = 5;

    public static final int ROLE_NONE = 0;
    public static final int ROLE_CONTROLLING = 1;
    public static final int ROLE_CONTROLLED = 2;

    /** Destination of the session's frames. */
    public static final int REMOTE_DESTINATION = 6;
    private static final int TYPE_STATE = 1;
    private static final int TYPE_DATA = 2;

    private static RemoteIIDTModel singleton = null;

    private int state = STATE_IDLE;
    private int role = ROLE_NONE;

    private RemoteIIDTModel() {
    }

    public static RemoteIIDTModel getSharedInstance() {
        if (singleton == null) {
            singleton = new RemoteIIDTModel();
        }
        return singleton;
    }

    /**
     * The session state last reported by the tool (STATE_IDLE to STATE_OPEN).
     */
    public int getState() {
        return state;
    }

    /**
     * True while this app drives a remote tool through the session.
     */
    public boolean isRemoteControlling() {
        return role == ROLE_CONTROLLING;
    }

    /**
     * True while a remote app drives this app's tool through the session.
     */
    public boolean isRemoteControlled() {
        return role == ROLE_CONTROLLED;
    }

    /**
     * Reads one checked frame of destination 6 held at the start of bytes, length bytes long.
     *
     * @return true when the frame was one of the session's, false when it was not understood
     */
    public boolean interpretBytes(ByteBuffer bytes, int length) {
        if (length < 7) {
            return false;
        }
        int packetLength = GlobalFunctions.unsignedShortFromBuffer(bytes, 1);
        int type = bytes.get(4) & 0xFF;
        int subType = bytes.get(5) & 0xFF;
        byte[] data = Arrays.copyOfRange(bytes.array(), 6, 6 + packetLength);

        switch (type) {
            case TYPE_STATE:
                if (subType > STATE_OPEN) {
                    return false;
                }
                state = subType;
                if (state == STATE_IDLE) {
                    role = ROLE_NONE;
                } else if (data.length > 0 && (data[0] == ROLE_CONTROLLING || data[0] == ROLE_CONTROLLED || data[0] == ROLE_NONE)) {
                    role = data[0];
                }
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.CANADA, "Remote session state %d role %d", state, role));
                return true;

            case TYPE_DATA:
                if (state != STATE_OPEN || data.length < 7) {
                    return false;
                }
                if (isRemoteControlling()) {
                    long now = System.currentTimeMillis();
                    return GapProtocolModel.interpretBytes(ByteBuffer.wrap(data), data.length, now);
                }
                if (isRemoteControlled()) {
                    GapMessageData command = messageFromFrame(data);
                    if (command == null || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
                        return false;
                    }
                    GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
                    query.setCommand(command);
                    BluetoothControlModel.getSharedInstance().sendToDevice(query);
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Sends a frame the own tool sent to this app on to the remote app, while the session is open
     * and this app is controlled. The frame is rebuilt from its header and data, so its checksum
     * is fresh even if the frame was changed while it was read.
     */
    public void sendDataPacket(ByteBuffer bytes) {
        if (state != STATE_OPEN || !isRemoteControlled()) {
            return;
        }
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            return;
        }
        int frameLength = GlobalFunctions.unsignedShortFromBuffer(bytes, 1) + 7;
        if (frameLength > bytes.array().length) {
            return;
        }
        GapMessageData frame = messageFromFrame(Arrays.copyOf(bytes.array(), frameLength));
        if (frame == null) {
            return;
        }
        GapMessageData packet = new GapMessageData(TYPE_DATA, 0, REMOTE_DESTINATION, ByteBuffer.wrap(frame.getMessage()));
        GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
        query.setCommand(packet);
        BluetoothControlModel.getSharedInstance().sendToDevice(query);
    }

    /**
     * The message a whole frame holds (';', length, destination, type, subtype, data, checksum),
     * or null when the bytes are not a frame.
     */
    private static GapMessageData messageFromFrame(byte[] frame) {
        if (frame.length < 7 || frame[0] != ';') {
            return null;
        }
        int packetLength = (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
        if (packetLength + 7 > frame.length) {
            return null;
        }
        ByteBuffer data = packetLength > 0 ? ByteBuffer.wrap(Arrays.copyOfRange(frame, 6, 6 + packetLength)) : null;
        return new GapMessageData(frame[4] & 0xFF, frame[5] & 0xFF, frame[3] & 0xFF, data);
    }
}
