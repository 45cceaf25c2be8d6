/*
 * Extends PreKey with raw signature bytes. fromDict reuses PreKey.fromDict for "keyId" and
 * "publicKey", then base64-decodes "signature". It returns null if any of the three fields is
 * missing or mistyped, so a null result does not say which field failed.
 */
package com.selreto.models;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedPreKey extends PreKey {
    public byte[] signature;

    public SignedPreKey(long id, byte[] key, byte[] signature) {
        super(id, key);
        this.signature = signature;
    }

    public static SignedPreKey fromDict(JSONObject dict) {
        try {
            PreKey basePk = PreKey.fromDict(dict);
            if (basePk == null) {
                // PreKey.fromDict has already printed the cause.
                return null;
            }
            String signature = dict.getString("signature");
            byte[] rawSig = Base64.decode(signature, 0);
            SignedPreKey newPk = new SignedPreKey(basePk.id, basePk.key, rawSig);
            return newPk;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
