/*
 * Pairs a numeric key id with raw public-key bytes, built from JSON fields "keyId" and base64
 * "publicKey".
 */
package com.selreto.models;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class PreKey {
    public long id;
    public byte[] key;

    public PreKey(long id, byte[] key) {
        this.id = id;
        this.key = key;
    }

    public static PreKey fromDict(JSONObject dict) {
        try {
            long keyId = dict.getLong("keyId");
            String keyStr = dict.getString("publicKey");
            // Flag 0 is Base64.DEFAULT.
            byte[] key = Base64.decode(keyStr, 0);
            PreKey newPk = new PreKey(keyId, key);
            return newPk;
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or mistyped field yields null rather than an exception.
            return null;
        }
    }
}
