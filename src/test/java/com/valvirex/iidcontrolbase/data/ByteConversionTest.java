package com.valvirex.iidcontrolbase.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The byte rules every tool conversation rests on: the frame readers of
 * GlobalFunctions (little endian, sign, absolute offsets, texts ending at NUL), the frame
 * GapMessageData writes (length, header, checksum) and GapProtocolModel.interpretBytes reading
 * such a frame back into the model, or refusing it when its checksum is wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class ByteConversionTest {

    @After
    public void tearDown() {
        BluetoothControlModel.getSharedInstance().setHasInterface(false);
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(null);
    }

    @Test
    public void readersTakeLittleEndianValuesAtAbsoluteOffsets() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{
                (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                'B', 'A', 'S', 0, 'X', 'Y'});
        // The buffer's position plays no part: every reader takes an absolute index.
        buffer.position(10);

        assertEquals(255, GlobalFunctions.unsignedByteFromBuffer(buffer, 0));
        assertEquals(-1, GlobalFunctions.signedByteFromBuffer(buffer, 0));
        assertEquals(0xFFFE, GlobalFunctions.unsignedShortFromBuffer(buffer, 1));
        assertEquals(-2, GlobalFunctions.signedShortFromBuffer(buffer, 1));
        assertEquals(0x1234, GlobalFunctions.signedShortFromBuffer(buffer, 3));
        assertEquals(-2, GlobalFunctions.signedIntFromBuffer(buffer, 5));
        assertEquals(0xFFFFFFFEL, GlobalFunctions.unsignedIntFromBuffer(buffer, 5));
        assertEquals(0xFFFE1234, GlobalFunctions.signedIntFromBuffer(buffer.array(), 3));

        // A text ends at its first NUL, at its length or at the end of the buffer.
        assertEquals("BAS", GlobalFunctions.stringFromBuffer(buffer, 9, 6));
        assertEquals("BA", GlobalFunctions.stringFromBuffer(buffer, 9, 2));
        assertEquals("XY", GlobalFunctions.stringFromBuffer(buffer, 13, 40));
    }

    @Test
    public void framesTheAppWritesAreReadBackIntoTheModel() {
        // Frames come from a connected tool that runs its interface.
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
        BluetoothControlModel.getSharedInstance().setHasInterface(true);
        CarDataModel model = CarDataModel.getSharedInstance();

        // File sizes (GAP 0x10/0x02): six unsigned shorts, little endian.
        byte[] sizes = {0x02, 0x01, (byte) 0xFE, (byte) 0xFF, 0, (byte) 0x80, 7, 0, 0, 0, 1, 0};
        byte[] frame = new GapMessageData(0x10, 0x02, 4, ByteBuffer.wrap(sizes)).getMessage();
        assertEquals(7 + sizes.length, frame.length);
        assertEquals(';', frame[0]);
        assertEquals(sizes.length, frame[1]);
        assertEquals(0, frame[2]);
        // The checksum is the low byte of the sum of destination, type, subtype and payload.
        assertEquals((4 + 0x10 + 0x02 + 0x02 + 0x01 + 0xFE + 0xFF + 0x80 + 7 + 1) & 0xFF, frame[frame.length - 1] & 0xFF);
        assertTrue(GapProtocolModel.interpretBytes(ByteBuffer.wrap(frame.clone()), frame.length, 0));
        assertEquals(0x0102, model.getTotalDataForIndex(0));
        assertEquals(0xFFFE, model.getTotalDataForIndex(1));
        assertEquals(0x8000, model.getTotalDataForIndex(2));
        assertEquals(7, model.getTotalDataForIndex(3));
        assertEquals(1, model.getTotalDataForIndex(5));

        // A wrong checksum is refused and changes nothing.
        byte[] corrupt = new GapMessageData(0x10, 0x02, 4, ByteBuffer.wrap(new byte[12])).getMessage();
        corrupt[corrupt.length - 1]++;
        assertFalse(GapProtocolModel.interpretBytes(ByteBuffer.wrap(corrupt), corrupt.length, 0));
        assertEquals(0xFFFE, model.getTotalDataForIndex(1));

        // An ECU name (GAP 0x0E) longer than 255 bytes: the length's high byte, the unsigned ECU
        // index and the text at offset 8.
        char[] longName = new char[300];
        Arrays.fill(longName, 'E');
        byte[] payload = new byte[2 + longName.length];
        payload[0] = (byte) 200;
        for (int i = 0; i < longName.length; i++) {
            payload[2 + i] = (byte) longName[i];
        }
        byte[] ecuFrame = new GapMessageData(0x0E, 0x00, 4, ByteBuffer.wrap(payload)).getMessage();
        assertEquals(payload.length & 0xFF, ecuFrame[1] & 0xFF);
        assertEquals(payload.length >> 8, ecuFrame[2]);
        model.removeEcus();
        assertTrue(GapProtocolModel.interpretBytes(ByteBuffer.wrap(ecuFrame), ecuFrame.length, 0));
        EcuData ecu = model.getEcus().get(model.getEcus().size() - 1);
        assertEquals(model.ecuOffsetAsAbsolute(200), ecu.getEcuId());
        assertEquals(new String(longName), ecu.getEcuName());
    }
}
