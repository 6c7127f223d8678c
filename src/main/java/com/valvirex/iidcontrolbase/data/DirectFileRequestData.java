package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.Buffer;

/**
 * A request for a file downloaded as it is from a plain address, without the web service's
 * "|||STATUS" framing: the whole reply is the file. The bytes go into the request's file; the
 * listener decides where to save them.
 */
public class DirectFileRequestData extends WebRequestData {

    public DirectFileRequestData(WebEvent fileCommand) {
        super(fileCommand);
    }

    /**
     * Takes the received bytes as the file content. A request that failed to reach the host keeps
     * its no-internet result; an empty reply fails.
     */
    @Override
    public void parseRequest(String data) {
        if (responseResult == WebReply.WEB_REPLY_NO_INTERNET) {
            return;
        }
        if (receivedData == null || currentFile == null) {
            responseResult = WebReply.WEB_REPLY_FAIL;
            return;
        }
        ((Buffer) receivedData).position(0);
        byte[] bytes = new byte[receivedData.limit()];
        receivedData.get(bytes, 0, bytes.length);
        if (bytes.length == 0) {
            responseResult = WebReply.WEB_REPLY_FAIL;
            return;
        }
        currentFile.fileData = bytes;
        responseResult = WebReply.WEB_REPLY_VALID;
    }
}
