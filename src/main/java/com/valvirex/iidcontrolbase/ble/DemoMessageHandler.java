package com.valvirex.iidcontrolbase.ble;

import android.os.Handler;

import com.valvirex.iidcontrolbase.data.DemoAnswerData;
import com.valvirex.iidcontrolbase.data.DemoMessageData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.RandomValue;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.xml.DemoXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Simulates tool answers in demo mode. Queued answers and random live values are delivered by a
 * loop that repeats every 50 ms. All state is static, and Init must run before answerQuery,
 * because messageBank and answerDataQueue are null until then.
 */
public class DemoMessageHandler {
    private static final int NO_MODE = 0;
    private static final int TASK_MODE = 1;
    private static Handler handler;
    private static int mode;
    private static ArrayList<DemoAnswerData> answerDataQueue;
    private static boolean canContinue = true;
    private static ArrayList<DemoMessageData> messageBank;
    private static ArrayList<RandomValue> randomValues;

    public static void Init(String toolName, String selectedECUFilename) {

        // null checks
        if (null == toolName) {
            toolName = "";
        }
        if (null == selectedECUFilename) {
            selectedECUFilename = "";
        }

        // Initialize properties
        randomValues = new ArrayList<>();

        // Derive the year from the tenth character of the filename
        int year;
        // The filename must have at least ten characters, or charAt(9) throws; this includes the
        // empty default set above.
        if (selectedECUFilename.charAt(9) >= '0' && selectedECUFilename.charAt(9) <= '9') {
            // Digits map to 2000 to 2009, e.g. '5' (53) gives 53 + 2000 - 48 = 2005.
            year = selectedECUFilename.charAt(9) + 2000 - 48;
        } else {
            // Letters continue the sequence, e.g. 'A' (65) gives 65 + 2000 - 55 = 2010.
            year = selectedECUFilename.charAt(9) + 2000 - 55;
        }

        DemoXMLParser demoXMLParser = (DemoXMLParser) GapXMLParser.createParser("demo");
        if (null == demoXMLParser) {
            // With no parser, the message bank, queue and loop stay as they were.
            return;
        }
        // The match is case-sensitive: only a name containing "Pro" selects "pro".
        demoXMLParser.setToolType(toolName.contains("Pro") ? "pro" : "bt");
        demoXMLParser.setYear(0);
        demoXMLParser.parseXML(GlobalFunctions.getFileAsString(selectedECUFilename));

        messageBank = demoXMLParser.getMessageBank();

        // load the common data in the next file
        demoXMLParser.setToolType("");
        demoXMLParser.setYear(year);
        demoXMLParser.parseXML(GlobalFunctions.getFileAsString("demoCommun.xml"));
        // ECU-specific entries come before the common ones, so answerQuery's first-match search
        // prefers them.
        messageBank.addAll(demoXMLParser.getMessageBank());

        // Initialize answer data queue
        answerDataQueue = new ArrayList<>();
        // Removing the pending callback stops a second loop from running when Init is called
        // again. new Handler() needs a Looper on the calling thread.
        if (null != handler) {
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        handler.postDelayed(runnable, 50);
    }

    /**
     * Function for interpreting answers and response values when in demo mode. It will search the message bank for a
     * matching question. If a matching question is found, it will use its data for the answers. If no matching question
     * is found, a default response will be received.
     *
     * @param data The query containing the question data.
     */
    public static void answerQuery(GapQueryData data) {
        // The first matching question wins. An unmatched command gets an empty answer list, so
        // only the built-in cases in preInterpretQuestion answer it.
        for (DemoMessageData demoMessageData : messageBank) {
            if (demoMessageData.getQuestion().equals(data.getCommand())) {
                preInterpretQuestion(demoMessageData); // Question has been found in message bank
                return;
            }
        }
        preInterpretQuestion(new DemoMessageData(data.getCommand(), new ArrayList<>())); // Question has not been found in message bank
    }

    /**
     * Function to update and reset all the pending queries
     */
    private static void resetTime(long currentTime) {
        // Rebases each pending answer to now plus its offset, e.g. offset 200 at time T becomes T
        // + 200.
        for (DemoAnswerData data : answerDataQueue) {
            data.setTime(data.getOffset() + currentTime);
        }
    }

    private static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // current time
            long currentTime = Calendar.getInstance().getTimeInMillis();

            // Handle the answer data queue
            if (answerDataQueue.size() > 0) {
                for (int queue = 0; queue < answerDataQueue.size(); queue++) {
                    DemoAnswerData data = answerDataQueue.get(queue);
                    // Stops at the first entry not yet due, so later entries wait even when their
                    // own time has passed.
                    if (data.getTime() > currentTime) // If message isn't ready to be sent yet
                        break;
                    // Deliver the answer if possible
                    // The frame goes in a buffer as large as the link's input buffer (250 bytes),
                    // as a frame from the tool does: readers may look past a short frame's end.
                    byte[] frame = answerDataQueue.get(queue).getAnswer().getMessage();
                    ByteBuffer messageBuffer = ByteBuffer.allocate(Math.max(250, frame.length)).put(frame);
                    // dataSize is the frame length minus 7, e.g. 20 bytes gives 13. On delivery
                    // the entry is removed and the next one shifts into this index, hence queue--.
                    if (preInterpretAnswer(messageBuffer, frame.length - 7, currentTime, data))
                        queue--;
                }
            }

            // Handle the live values
            for (int elem = 0; elem < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); elem++) {
                // Only values that have a RandomValue at the same index are updated; the loop
                // stops at the first index without one.
                if (elem < randomValues.size()) {
                    ValueData data = CarDataModel.getSharedInstance().getSelectedLiveValues().get(elem);

                    // Flag 2 feeds channels 0 to 3 from four getNextValue calls: the value as
                    // drawn, negated, halved and doubled.
                    if ((data.getValueType() & 2) > 0) {
                        CarDataModel.getSharedInstance().setCurrentValue((randomValues.get(elem).getNextValue()), 0, data, currentTime);
                        CarDataModel.getSharedInstance().setCurrentValue(-(randomValues.get(elem).getNextValue()), 1, data, currentTime);
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(elem).getNextValue() / 2, 2, data, currentTime);
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(elem).getNextValue() * 2, 3, data, currentTime);
                    } else if ((data.getValueType() & 1) > 0) {
                        // Flag 1 picks a state by index, bounded by size - 1, and reports that
                        // state's minimum value.
                        CarDataModel.getSharedInstance().setCurrentValue(data.getStates().get(randomValues.get(elem).getNextValue(data.getStates().size() - 1)).getMinValue(), 0, data, currentTime);
                    } else {
                        CarDataModel.getSharedInstance().setCurrentValue((randomValues.get(elem).getNextValue()), 0, data, currentTime);
                    }
                } else {
                    break;
                }
            }
            // Run the handler again
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Function to simulate the receiving of an answer from the tool, used in demo mode. Sends the answer to
     * GapProtocolModel and removes it from the queue, but only while answers are allowed to continue.
     *
     * @param messageBuffer Data received from the tool
     * @param dataSize      Size of the frame minus 7
     * @param currentTime   The current time
     * @param data          The DemoAnswerData item containing the answer information
     * @return Return true if the answer was delivered and removed, false if else
     */
    private static boolean preInterpretAnswer(ByteBuffer messageBuffer, int dataSize, long currentTime, DemoAnswerData data) {
        // While canContinue is false nothing is delivered, and answers stay queued until a
        // question sets it back to true.
        boolean returnVal = false;
        // Bytes 4 and 5 of the buffer hold the message type and subtype.
        byte msgType = messageBuffer.get(4);
        byte msgSubtype = messageBuffer.get(5);
        if (canContinue) {
            switch (msgType) {
                case 0x22:
                    switch (msgSubtype) {
                        case 18:
                            // Reset mode
                            mode = NO_MODE;
                            canContinue = true;
                            break;
                    }
                    break;

                case 31:
                    if (msgSubtype == 0x00)
                        canContinue = false;
                    if (msgSubtype == 5) {
                        mode = NO_MODE;
                        canContinue = true;
                    }
                    break;
            }
            //send answer to GapProtocolModel
            GapProtocolModel.interpretBytes(messageBuffer, dataSize, currentTime);
            answerDataQueue.remove(data);
            returnVal = true;
        }
        return returnVal;
    }

    /**
     * Function to simulate the sending of a question to the tool, used in demo mode. Calculate the answer time and state of the demo mode data.
     */
    private static void preInterpretQuestion(DemoMessageData data) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        int msgType = data.getQuestion().getMessageType();
        int msgSubtype = data.getQuestion().getMessageSubtype();
        switch (msgType) {
            case 0x0E:
                switch (msgSubtype) {
                    case 1:
                        // These are added straight to the queue, so the due-time loop at the end
                        // does not set their time.
                        answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 0, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                        answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 14, 4, null)));
                        break;
                }
                break;

            case 0x10:
                switch (msgSubtype) {
                    // Reset time of pending answers
                    case 2:
                        resetTime(currentTime);
                        canContinue = true;
                        break;

                    case 0x01:
                    case 0x04:
                        // Drops all pending answers before queuing the reset replies, so no stale
                        // answer arrives after them.
                        answerDataQueue.clear();
                        data = new DemoMessageData(data.getQuestion(), new ArrayList<>(data.getAnswerData()));
                        data.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(2, 0, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                        data.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(31, 5, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                        canContinue = true;
                        break;
                }
                break;

            case 0x08:
                // Byte 7 of the message selects task start (0) or stop (1). A repeated start while
                // already in TASK_MODE returns with no answer and no change to the random values.
                if (msgSubtype == 18 && data.getQuestion().getMessage()[7] == 0x00) {
                    if (mode == TASK_MODE) {
                        return;
                    }
                    mode = TASK_MODE;
                    canContinue = true; //signal that we can continue
                } else if (msgSubtype == 18 && data.getQuestion().getMessage()[7] == 1) {
                    answerDataQueue.clear();
                    data = new DemoMessageData(data.getQuestion(), new ArrayList<>(data.getAnswerData()));
                    data.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(2, 0, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                    data.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(33, 18, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                    data.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(34, 18, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                }
                // fall through
            case 0x0A:
                // Byte 6 adds (1) or removes (0) the RandomValue at index msgSubtype.
                byte demoRandomMode = data.getQuestion().getMessage()[6];
                if (demoRandomMode == 1) {
                    // When adding, msgSubtype must not exceed the list size, or ArrayList.add
                    // throws.
                    randomValues.add(msgSubtype, new RandomValue());
                } else if (demoRandomMode == 0 && msgSubtype < randomValues.size()) {
                    randomValues.remove(msgSubtype);
                }
                answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 0, 4, ByteBuffer.wrap(new byte[]{0x00}))));
                break;
        }

        // Each answer becomes due at the current time plus its offset, e.g. offset 300 means 300
        // ms after the question.
        for (DemoAnswerData answer : data.getAnswerData()) {
            answer.setTime(answer.getOffset() + currentTime);
            answerDataQueue.add(answer);
        }
    }
}
