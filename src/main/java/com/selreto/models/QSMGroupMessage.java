/*
 * Holds one group message decoded from JSON. fromJson sets sourceId from "source" and contentBytes
 * from base64 "content", and leaves roomId and content null. A missing field is printed and then
 * rethrown as a JSONException, so the caller never receives a half-filled object.
 */
package com.selreto.models;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class QSMGroupMessage {
    public String roomId;
    public String sourceId;
    // Decoded from the base64 "content" field.
    public byte[] contentBytes;

    public String content;

    public static QSMGroupMessage fromJson(JSONObject json) throws JSONException {
        QSMGroupMessage newMsg = new QSMGroupMessage();
        try {
            newMsg.sourceId = json.getString("source");
            String contentBase64 = json.getString("content");
            // The same decoding as flag 0 elsewhere; the decoded bytes are not converted to text
            // here.
            byte[] contentBytes = Base64.decode(contentBase64, Base64.DEFAULT);
            newMsg.contentBytes = contentBytes;
            return newMsg;
        } catch (JSONException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
