/*
 * Carries the outcome of a decryption: UTF-8 text output and an integer result code. The code may
 * come from either of two ranges, the QSM constants (0, -8, -100s, -300s) or QCRYPTO enum values
 * (-1999 and lower). getErrorFromDecryptionResultCode maps either range onto the
 * QCRYPTO_DECRYPTION_ERR enum. It passes some QCRYPTO codes through asEnum and folds the QSM codes
 * into a few QCRYPTO outcomes.
 */
package com.selreto.models;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class QSMDecryptionResult implements Serializable {
    public String output;
    public int resultCode;

    /**
     * Each constant has a fixed numeric code, used both for lookup and for storing in resultCode.
     */
    public enum QCRYPTO_DECRYPTION_ERR {
        QCRYPTO_ERR_NONE(0),
        QCRYPTO_ERR_UNKNOWN(-1999),
        QCRYPTO_ERR_PARAMS_INVALID(-2000),

        QCRYPTO_ERR_MANAGER_UNPREPARED(-3001),
        QCRYPTO_ERR_MANAGER_STILL_PREPARING(-3002),
        QCRYPTO_ERR_MANAGER_FAILED_TO_PREPARE(-3003),

        QCRYPTO_ERR_CERT_FETCH_NETWORK(-4001),
        QCRYPTO_ERR_CERT_FETCH_INVALID_OR_MISSING(-4002),

        QCRYPTO_ERR_DECRYPTION_FAILED_USING_SESSION(-5001),
        QCRYPTO_ERR_DECRYPTION_MESSAGE_PREVIOUSLY_DECRYPTED(-5002);

        private final int value;
        private QCRYPTO_DECRYPTION_ERR(int value) {
            this.value = value;
        }

        /**
         * Filled once when the enum class loads. The codes are distinct, so no entry overwrites
         * another; asEnum returns null for an unlisted code, e.g. asEnum(-6000).
         */
        private static Map<Integer, QCRYPTO_DECRYPTION_ERR> map = new HashMap<>();
        static {
            for (QCRYPTO_DECRYPTION_ERR qcptErr : QCRYPTO_DECRYPTION_ERR.values()) {
                map.put(qcptErr.value, qcptErr);
            }
        }

        public static QCRYPTO_DECRYPTION_ERR asEnum(int code) {
            return map.get(code);
        }
    }

    /**
     * Raw QSM result codes, compared as plain ints against resultCode.
     */
    public static final int QSM_ERR_NONE = 0;

    public static final int QSM_ERR_PARAMS_INVALID = -100;
    public static final int QSM_ERR_SESSION_INVALID = -101;
    public static final int QSM_ERR_WRONG_SIGN_CERT = -102;
    public static final int QSM_ERR_WRONG_ENC_CERT = -103;
    public static final int QSM_ERR_NO_USER_MEK = -104;
    public static final int QSM_ERR_SESSION_IN_BLACKLIST = -105;
    public static final int QSM_ERR_DUPLICATE_MESSAGE = -106;

    public static final int QSM_ERR_AES_SBOX_NOT_FOUND = -301;
    public static final int QSM_ERR_AES_SBOX_ERR = -302;

    //  A special case where we don't care so much what error occurred
    public static final int QSM_ERR_DECRYPTION_FAILURE_UNKNOWN = -8;

    /**
     * Decodes the output bytes as UTF-8; a null byte array leaves output null.
     */
    public QSMDecryptionResult(int resultCode, byte[] output) {
        this.output = output != null ? new String(output, StandardCharsets.UTF_8) : null;
        this.resultCode = resultCode;
    }

    public QSMDecryptionResult(int resultCode) {
        this.resultCode = resultCode;
        this.output = null;
    }

    private QSMDecryptionResult() {}

    /**
     * Stores the enum's number and leaves output null. A later getErrorFromDecryptionResultCode
     * gives back the same constant for the pass-through codes, e.g. -4001 returns
     * QCRYPTO_ERR_CERT_FETCH_NETWORK.
     */
    public QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR resultCode) {
        this.resultCode = resultCode.value;
    }

    public static boolean shouldRequestMessageResend(int code) {
        switch (code) {
            case QSMDecryptionResult.QSM_ERR_SESSION_INVALID:
                return false;
            default:
                return false;
        }
    }

    /**
     * Example: resultCode -4002 matches the pass-through list and comes back as
     * QCRYPTO_ERR_CERT_FETCH_INVALID_OR_MISSING, while -102 falls into the switch and becomes
     * QCRYPTO_ERR_DECRYPTION_FAILED_USING_SESSION.
     */
    public QCRYPTO_DECRYPTION_ERR getErrorFromDecryptionResultCode() {
        // First, grab the actual raw value of the error that occurred.
        int rawProviderErr = resultCode;
        // Codes that are already QCRYPTO errors are passed through as they are;
        // the QSM codes are translated into their QCRYPTO equivalents.
        if (rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_PARAMS_INVALID.value
                || rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_UNPREPARED.value
                || rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_STILL_PREPARING.value
                || rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_FAILED_TO_PREPARE.value
                || rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_CERT_FETCH_NETWORK.value
                || rawProviderErr == QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_CERT_FETCH_INVALID_OR_MISSING.value)
        {
            // Every code tested in the condition above is in the enum, so asEnum cannot return
            // null here.
            return QCRYPTO_DECRYPTION_ERR.asEnum(rawProviderErr);
        } else switch (rawProviderErr)
        {
            // Bad AES Lookup Tables.  Setting the error to equivalent of "passed off AES session"
            case QSM_ERR_AES_SBOX_ERR:
            case QSM_ERR_AES_SBOX_NOT_FOUND:
            // Session, certificate, missing-key, blacklist and the catch-all -8 codes all collapse
            // into one session-decryption failure.
            case QSM_ERR_SESSION_INVALID:
            case QSM_ERR_WRONG_SIGN_CERT:
            case QSM_ERR_WRONG_ENC_CERT:
            case QSM_ERR_NO_USER_MEK:
            case QSM_ERR_SESSION_IN_BLACKLIST:
            case QSM_ERR_DECRYPTION_FAILURE_UNKNOWN:
                return QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_DECRYPTION_FAILED_USING_SESSION;
            // -106 becomes -5002.
            case QSM_ERR_DUPLICATE_MESSAGE:
                return QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_DECRYPTION_MESSAGE_PREVIOUSLY_DECRYPTED;
            // QSM -100 maps to QCRYPTO -2000, the same result a raw -2000 gets through the
            // pass-through branch.
            case QSM_ERR_PARAMS_INVALID:
                return QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_PARAMS_INVALID;
            // 0 is also the value of QCRYPTO_ERR_NONE, so a success code from either range ends
            // here.
            case QSM_ERR_NONE:
                return QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_NONE;
            // For any other errors we still don't know about, give a generic unknown error
            // code.
            default:
                return QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_UNKNOWN;
        }
    }
}
