package com.valvirex.iidcontrolbase.gui.web;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One web request kept in WebDataModel's retry queue (pendingAsyncRequests.plist) until the web
 * service answers it with a valid reply.
 * <p>
 * Method 0 is a multipart upload built by WebDataModel.sendFile: filePath and fileName name the
 * file sent in the "fileSent" part. Method 1 is a form-encoded command built by
 * WebDataModel.requestCommand: filePath then holds the endpoint and fileName the word POST. In both
 * cases params holds every form field, "command" included, so the request can be rebuilt from
 * them.
 * <p>
 * Only the request itself is saved. The listener and the object it uploads (ref) live in memory
 * alone; after a restart WebDataModel finds them again from the type and the async id.
 */
public class WebAsyncRequest implements SerializableData {
    private HashMap<String, String> params = new HashMap<>();
    private String type = "";
    private int method;
    private String filePath = "";
    private String fileName = "";
    private int asyncId;
    private WebAsyncObject ref;
    private WebDataListener listener;

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Returns the kind of object the request uploads, as given by WebAsyncObject.getAsyncType.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns 0 for a file upload and 1 for a command.
     */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(int asyncId) {
        this.asyncId = asyncId;
    }

    /**
     * Returns the object the request uploads, or null when it is not bound (yet).
     */
    public WebAsyncObject getRef() {
        return ref;
    }

    public void setRef(WebAsyncObject ref) {
        this.ref = ref;
    }

    /**
     * Returns the listener told of the reply, or null when it is not bound (yet).
     */
    public WebDataListener getListener() {
        return listener;
    }

    public void setListener(WebDataListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the parameters (null keys and values left out), type, method, file path and name and
     * the async id. The listener and ref are not written.
     */
    @Override
    public NSDictionary toDictionary() {
        NSDictionary dictionary = new NSDictionary();
        NSDictionary paramDictionary = new NSDictionary();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    paramDictionary.put(entry.getKey(), entry.getValue());
                }
            }
        }
        dictionary.put("params", paramDictionary);
        dictionary.put("type", type == null ? "" : type);
        dictionary.put("method", method);
        dictionary.put("filePath", filePath == null ? "" : filePath);
        dictionary.put("fileName", fileName == null ? "" : fileName);
        dictionary.put("asyncId", asyncId);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {
        params = new HashMap<>();
        NSObject paramObject = dictionary.objectForKey("params");
        if (paramObject instanceof NSDictionary) {
            NSDictionary paramDictionary = (NSDictionary) paramObject;
            for (String key : paramDictionary.allKeys()) {
                NSObject value = paramDictionary.objectForKey(key);
                if (value instanceof NSString) {
                    params.put(key, ((NSString) value).getContent());
                } else if (value != null) {
                    params.put(key, value.toJavaObject().toString());
                }
            }
        }

        type = "";
        NSObject tempObject = dictionary.objectForKey("type");
        if (tempObject instanceof NSString) {
            type = ((NSString) tempObject).getContent();
        }

        method = 0;
        tempObject = dictionary.objectForKey("method");
        if (tempObject instanceof NSNumber) {
            method = ((NSNumber) tempObject).intValue();
        }

        filePath = "";
        tempObject = dictionary.objectForKey("filePath");
        if (tempObject instanceof NSString) {
            filePath = ((NSString) tempObject).getContent();
        }

        fileName = "";
        tempObject = dictionary.objectForKey("fileName");
        if (tempObject instanceof NSString) {
            fileName = ((NSString) tempObject).getContent();
        }

        asyncId = 0;
        tempObject = dictionary.objectForKey("asyncId");
        if (tempObject instanceof NSNumber) {
            asyncId = ((NSNumber) tempObject).intValue();
        }

        ref = null;
        listener = null;
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }
}
