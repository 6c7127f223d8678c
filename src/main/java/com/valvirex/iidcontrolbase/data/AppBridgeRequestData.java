/*
 * Parses a server reply whose status word follows the first "|||" separator and, depending on the
 * request's command, either keeps the payload on currentFile or writes it to disk, setting
 * responseResult along the way. The reply text in data is used to find separators and numeric
 * fields, and receivedData, a byte buffer inherited from WebRequestData, supplies the raw bytes
 * that are copied from the offsets found. A no-internet result set earlier is left as it is. A
 * status other than GOOD marks the request failed and, for FAIL on a non-silent request, shows the
 * server's message in a dialog chosen by device language.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.DialogInterface;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.Buffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AppBridgeRequestData extends WebRequestData {
    //DESC: Data related to getting a file from the server
    //DO: Download file and parse reply

    public AppBridgeRequestData(WebEvent fileCommand) {
        super(fileCommand);
    }

    @Override
    public void parseRequest(String data) {
        int pos = data.indexOf("|||");

        if (responseResult == WebReply.WEB_REPLY_NO_INTERNET) {
            return;
        }

        // The status takes the four characters after the three-character separator, so the text
        // must reach pos + 7; for "x|||GOOD" pos is 1 and a length of 8 just passes.
        if (pos == -1 || data.length() < pos + 7) {
            //No separator or status in the reply, so it cannot be parsed
            responseResult = WebReply.WEB_REPLY_FAIL;
        } else {
            WebEvent function = this.command;
            // For "x|||GOOD|||..." pos is 1, so this reads characters 4 to 7, which gives "GOOD".
            String result = data.substring(pos+3, pos+7);
            if (result.equals("GOOD")) {
                if (currentFile == null) {
                    currentFile = new ExtraFileData("", 0);
                }
                if (function == WebEvent.WEB_UPLOADED_FILE) {
                    // The payload starts 10 positions past pos: three for the separator, four for
                    // the status and three for the separator that follows it.
                    if (receivedData.capacity() < pos + 10) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    responseResult = WebReply.WEB_REPLY_VALID;
                    ((Buffer) receivedData).position(pos + 10);
                    // Offsets found in the string are used as byte offsets in receivedData; with a
                    // capacity of 30 and pos 2, this copies 18 bytes starting at offset 12.
                    byte[] binaryData = new byte[receivedData.capacity() - pos- 10];
                    receivedData.get(binaryData, 0, binaryData.length);
                    currentFile.fileData = binaryData;
                }
                else if (function == WebEvent.WEB_GOT_REGISTRATION ||
                    function == WebEvent.WEB_GOT_ACTIVATION ||
                    function == WebEvent.WEB_GOT_VENDORS ||
                    function == WebEvent.WEB_LOGIN ||
                    function == WebEvent.WEB_GOT_COMMENT_LIST ||
                    function == WebEvent.WEB_GOT_COPI_POSITIONS)
                {
                    //This is an string response, so make it a proper data object
                    if (receivedData.capacity() < pos + 3 + 7) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    ((Buffer) receivedData).position(pos + 3+7);
                    byte[] binaryData = new byte[receivedData.capacity() - pos - 3 - 7];
                    receivedData.get(binaryData, 0, binaryData.length);
                    currentFile.fileData = binaryData;
                    // Replaces data with the decoded text payload; the branches below handle other
                    // commands, so none of them reads this new value.
                    data = new String(currentFile.fileData, StandardCharsets.UTF_8);
                    responseResult = WebReply.WEB_REPLY_VALID;
                }

                if (function == WebEvent.WEB_GOT_BUILDFILE) {
                    // A build-file reply is laid out as "...|||GOOD|||<number>|||<text>", so the
                    // search for the second separator starts just after "GOOD|||".
                    int pos2 = data.indexOf("|||", pos + 3 + 7);
                    if (pos2 == -1) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    long crc27Value;
                    try {
                        // For "a|||GOOD|||12345|||body", pos is 1, the number runs from 11 to pos2
                        // = 16 and parses to 12345, and "body" is the text that is saved.
                        crc27Value = Long.parseLong(data.substring(pos + 3 + 7,pos2));
                    } catch (NumberFormatException e) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    if (currentFile != null) {
                        // The text is written only when the file is absent or the model is
                        // ignoring files; otherwise responseResult keeps its earlier value.
                        if (!currentFile.getFile().exists() ||
                                WebDataModel.getSharedInstance().isIgnoringFile()) {
                            //This is an string response, so save it as text
                            GlobalFunctions.saveFileAsString(currentFile.getFile(), data.substring(pos2 + 3));
                            currentFile.setCrc(crc27Value);
                            // When the check fails, the file just written is deleted and
                            // currentFile is cleared, and responseResult is not changed to valid.
                            if (!currentFile.validateCrc32()) {
                                currentFile.getFile().delete();
                                currentFile = null;
                            } else {
                                responseResult = WebReply.WEB_REPLY_VALID;
                            }
                        }
                    }
                }

                if (function == WebEvent.WEB_GOT_DB) {
                    //DESC: This response gets created from the data
                    //DO: Save file so that everything can be recreated on startup
                    pos = pos + 3 + 7;
                    int end = data.indexOf("|||", pos);
                    // The binary payload always starts at byte 50 of receivedData, wherever the
                    // CRC text ends, so a buffer shorter than 50 bytes is rejected.
                    if (end == -1 || receivedData.capacity() < 50) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    data = data.substring(pos, end);
                    long crcValue;
                    try {
                        crcValue = Long.parseLong(data);
                    } catch (NumberFormatException e) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }

                    // The ID is read before currentFile is replaced so that the new entry keeps
                    // it; for ID 7 the file name is "7.data".
                    int fileID = currentFile.getFileID();
                    String filename = String.format(Locale.CANADA, "%d.data", fileID);
                    currentFile = new ExtraFileData(filename, "XML", ExtraFileData.FILE_TYPE_DB);
                    currentFile.setFileID(fileID);
                    if (currentFile != null) {
                        int filePos = 50;
                        //this is a binary file
                        ((Buffer) receivedData).position(filePos);
                        // With a capacity of 200, this copies the last 150 bytes, starting at
                        // offset 50.
                        byte[] binaryData = new byte[receivedData.capacity() - 50];
                        receivedData.get(binaryData, 0, binaryData.length);
                        GlobalFunctions.saveFileAsBytes(currentFile.getFile(), binaryData);
                        currentFile.setCrc(crcValue);
                        if (!currentFile.validateCrc32()) {
                            currentFile.getFile().delete();
                            currentFile = null;
                        } else {
                            responseResult = WebReply.WEB_REPLY_VALID;
                        }
                    }
                }
                if (this.command == WebEvent.WEB_GOT_IMAGEFILE) {
                    if (receivedData.capacity() < 50) {
                        responseResult = WebReply.WEB_REPLY_FAIL;
                        return;
                    }
                    // Image bytes are taken from offset 50 and saved with no CRC check, and only
                    // when the file is missing or files are being ignored.
                    if (currentFile != null) {
                        if (!currentFile.getFile().exists() ||
                                WebDataModel.getSharedInstance().isIgnoringFile()) {
                            int filePos = 50;
                            ((Buffer) receivedData).position(filePos);
                            byte[] binaryData = new byte[receivedData.capacity() - 50];
                            receivedData.get(binaryData, 0, binaryData.length);
                            GlobalFunctions.saveFileAsBytes(currentFile.getFile(), binaryData);
                            responseResult = WebReply.WEB_REPLY_VALID;
                        }
                    }
                }
            } else {
                // Any status other than GOOD, such as "WARN", fails the request; only "FAIL" leads
                // to a dialog.
                responseResult = WebReply.WEB_REPLY_FAIL;
                if (result.equals("FAIL") && !isSilentRequest()) {
                    // The separator is escaped because split takes a regex;
                    // "x|||FAIL|||Bad|||Mauvais" gives [x, FAIL, Bad, Mauvais], with index 2
                    // holding the default text and index 3 the French text.
                    String[] msg = data.split("\\|\\|\\|");
                    if (msg.length >= 4) {
                        BaseActivity topActivity = GlobalFunctions.getTopActivity();
                        String title = topActivity.getResources().getString(R.string.error_string);
                        String message = Locale.getDefault().getLanguage().equals("fr") ?
                                msg[3] : msg[2];

                        AppLogging.log(AppLogging.LOG_GUI, 1, "Received warning message from the server");
                        CustomDialog dialog = new CustomDialog(topActivity,
                                title,
                                message,
                                null,
                                DialogButtons.CONTINUE);

                        // The OK button only logs the press; it takes no other action on the
                        // request.
                        dialog.setPositiveButton(topActivity.getResources().getString(R.string.ok_string), (view) -> {
                             AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        });

                        dialog.create();
                    }
                }
            }
        }
    }

    /**
     * Click listener that holds the request. Nothing uses it at present: the server warning dialog
     * above takes a View listener for its OK button.
     */
    static class IgnoreButtonListener implements DialogInterface.OnClickListener {
        final AppBridgeRequestData requestData;

        IgnoreButtonListener(AppBridgeRequestData requestData) {
            this.requestData = requestData;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    }
}
