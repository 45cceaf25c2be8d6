/*
 * Builds JSON request bodies for a key server's certificate, key and sbox endpoints, then starts
 * KeyAPIProxyService with an Intent for each one; the network call and the delivery of its result
 * happen in that service, not here. Each public method serializes its inputs. If the JSON or
 * certificate encoding fails, it sends code -1 with a null "response" string to the
 * ResultReceiver, when one is given, and does not start the request. The URL is rebuilt on every
 * call from the server IP that Utils resolves, so the singleton instance is the only state kept
 * between calls.
 */
package com.selreto.qsm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.Utils;
import com.selreto.models.PreKey;
import com.selreto.models.SignedPreKey;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

import timber.log.Timber;

public class KeyServerProxy {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static KeyServerProxy instance = null;
    private static String TAG = KeyServerProxy.class.getSimpleName();

    /**
     * Private, so instances can only be obtained through getInstance.
     */
    private KeyServerProxy() {

    }

    public static KeyServerProxy getInstance() {
        if (instance == null) {
            instance = new KeyServerProxy();
        }

        return instance;
    }

    private static String createKeyServerUrl(Context context, String postfix) {
        // The domain to resolve comes from the serverDomain string resource, and Utils maps it to
        // the IP placed in the URL.
        String serverIP = Utils.getServerIP(context.getApplicationContext(), context.getApplicationContext().getString(R.string.serverDomain));
        if(serverIP.isEmpty()){
            return null;
        }
        String result = "https://" + serverIP + "/v2/" + postfix + "/";
        Timber.tag(TAG).d("Using url " + result);

        return result;
    }

    /**
     * A JSON or encoding failure reports -1 to the handler and returns without sending the
     * request.
     */
    public void publishCert(Context appContext, X509Certificate cert, ResultReceiver resultHandler) {
        JSONObject jsonObject = new JSONObject();
        try {
            String encodedCert = ContactsCertificatesManager.getFormattedEncodedCert(cert);
            // BigInteger.toString(16) gives lowercase hexadecimal without leading zeros, so serial
            // 255 is sent as "ff".
            jsonObject.put("certSerialNo", cert.getSerialNumber().toString(16));
            jsonObject.put("cert", encodedCert);

        } catch (JSONException | CertificateEncodingException e) {
            Timber.tag(TAG).d(e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            if(resultHandler != null){
                Bundle bundle = new Bundle();
                bundle.putString("response", null);
                resultHandler.send(-1, bundle);
            }
            return;
        }
        String params = jsonObject.toString();

        // Uses PUT on the certs endpoint; getCerts uses POST on the same endpoint, so the HTTP
        // method is what tells the two operations apart.
        makeRequest(appContext, createKeyServerUrl(appContext, "certs"), params, "PUT", resultHandler);
    }

    /**
     * Sends {"users":[...]} as a POST to the certs endpoint, and the server's reply reaches
     * resultHandler through the service. An empty list still sends a request with "users":[].
     */
    public void getCerts(Context appContext, List<String> usernames, ResultReceiver resultHandler) {
        JSONObject jsonObject = new JSONObject();

        JSONArray array = new JSONArray(usernames);
        try {
            jsonObject.put("users", array);
        } catch (JSONException e) {
            e.printStackTrace();
            if(resultHandler != null){
                Bundle bundle = new Bundle();
                bundle.putString("response", null);
                resultHandler.send(-1, bundle);
            }

            return;
        }
        String params = jsonObject.toString();
        makeRequest(appContext, createKeyServerUrl(appContext, "certs"), params, "POST", resultHandler);
    }

    /**
     * Uploads the identity key, one signed pre-key with its signature and every entry of preKeys
     * as a single PUT to the keys endpoint, plus the certificate when cert is non-null.
     * Base64.DEFAULT wraps output at 76 characters and ends it with a newline, so every encoded
     * value contains line breaks.
     */
    public void publishKeys(Context appContext, byte[] identityKey, PreKey[] preKeys, SignedPreKey signedPreKey, X509Certificate cert, ResultReceiver resultHandler) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identityKey", Base64.encodeToString(identityKey, Base64.DEFAULT));

            JSONObject signedPreKeyJSON = new JSONObject();
            signedPreKeyJSON.put("keyId", signedPreKey.id);
            signedPreKeyJSON.put("publicKey", Base64.encodeToString(signedPreKey.key, Base64.DEFAULT));
            signedPreKeyJSON.put("signature", Base64.encodeToString(signedPreKey.signature, Base64.DEFAULT));
            jsonObject.put("signedPreKey", signedPreKeyJSON);

            JSONArray preKeyArray = new JSONArray();
            // Each pre-key becomes {"keyId","publicKey"}. An empty preKeys array produces
            // "preKeys":[] and the request is still sent.
            for (PreKey preKey : preKeys) {
                JSONObject item = new JSONObject();
                item.put("keyId", preKey.id);
                item.put("publicKey", Base64.encodeToString(preKey.key, Base64.DEFAULT));
                preKeyArray.put(item);
            }

            jsonObject.put("preKeys", preKeyArray);

            // The certificate is optional; without it the body has no "certSerialNo" or "cert"
            // keys.
            if (cert != null) {
                String encodedCert = ContactsCertificatesManager.getFormattedEncodedCert(cert);
                jsonObject.put("certSerialNo", cert.getSerialNumber().toString(16));
                jsonObject.put("cert", encodedCert);
            }

        } catch (JSONException | CertificateEncodingException e) {
            Timber.tag(TAG).d(e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            if(resultHandler != null){
                Bundle bundle = new Bundle();
                bundle.putString("response", null);
                resultHandler.send(-1, bundle);
            }
            return;
        }

        makeRequest(appContext, createKeyServerUrl(appContext, "keys"), jsonObject.toString(), "PUT", resultHandler);

    }

    /**
     * A GET on the keys endpoint with no body, so the "parameters" extra is null.
     */
    public void getUserKeyServerInfo(Context appContext, ResultReceiver resultHandler) {
        makeRequest(appContext, createKeyServerUrl(appContext, "keys"), null, "GET", resultHandler);
    }

    /**
     * Sends the same {"users":[...]} body shape as getCerts, but as a POST to the sbox endpoint.
     */
    public void getCommonSboxID(Context context, List<String> usernames, ResultReceiver resultHandler) {
        Timber.tag(TAG).d("Getting common sbox-id for recipients " + usernames);

        JSONObject jsonObject = new JSONObject();

        JSONArray array = new JSONArray(usernames);
        try {
            jsonObject.put("users", array);
        } catch (JSONException e) {
            e.printStackTrace();
            if(resultHandler != null){
                Bundle bundle = new Bundle();
                bundle.putString("response", null);
                resultHandler.send(-1, bundle);
            }

            return;
        }
        String params = jsonObject.toString();
        makeRequest(context, createKeyServerUrl(context, "sbox"), params, "POST", resultHandler);
    }

    /**
     * Asks the keys endpoint with a POST carrying {"user": sipID}. The method is POST here and GET
     * in getUserKeyServerInfo, though both use the same URL.
     */
    public void getRecipientPrekeys(Context context, String sipID, int deviceID, ResultReceiver resultHandler) {
        Timber.tag(TAG).d("Fetching recipient " + sipID + " keys.");

        String url = createKeyServerUrl(context, "keys");
        JSONObject jsonObjectBody = new JSONObject();

        try {
            jsonObjectBody.put("user", sipID);
        } catch (JSONException e) {
            Timber.tag(TAG).e(e, "Failed to create JSON body");
            if(resultHandler != null){
                Bundle bundle = new Bundle();
                bundle.putString("response", null);
                resultHandler.send(-1, bundle);
            }
        }

        makeRequest(context, url, jsonObjectBody.toString(), "POST", resultHandler);
    }

    /**
     * Puts the URL, HTTP method, body and receiver into the Intent extras "url", "type",
     * "parameters" and "resultHandler", then starts KeyAPIProxyService. It returns at once, and
     * the result arrives later through the ResultReceiver, which is Parcelable and so can travel
     * in the Intent.
     */
    private void makeRequest(Context context, String mURL, String requestBody, String requestType, ResultReceiver receiver) {
        Timber.tag(TAG).d("Making request with parameters: " + requestBody);

        Intent intent = new Intent(context, KeyAPIProxyService.class);
        intent.putExtra("url", mURL);
        intent.putExtra("type", requestType);
        intent.putExtra("parameters", requestBody);
        intent.putExtra("resultHandler", receiver);

        context.startService(intent);
    }

}
