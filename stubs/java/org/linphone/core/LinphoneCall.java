// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// A call as the core drives it. There is no media: the SAS is a random string, the quality is
// fixed and the stats are those of the simulated audio stream. The certificate check behind getCallSasResult() only parses the
// certificate that setRemotePublicCert() is given.
package org.linphone.core;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

public class LinphoneCall {
    public enum State {
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        PausedByRemote,
        CallUpdatedByRemote,
        Error,
        CallEnd,
        CallReleased
    }

    private static final String SAS_ALPHABET = "ybndrfg8ejkmcpqxot1uwisza345h769";

    final CallDirection mDirection;
    final LinphoneAddress mLocalAddress;
    final LinphoneAddress mRemoteAddress;
    final long mStartTime = System.currentTimeMillis();
    private State mState;
    private LinphoneCallParams mCurrentParams;
    private LinphoneCallParams mRemoteParams;
    private ErrorInfo mErrorInfo = new ErrorInfo(Reason.None, 0, null);
    private long mConnectedAt = -1;
    private int mFinalDuration = -1;
    private String mAuthenticationToken;
    private boolean mTokenVerified;
    private int mSasResult;
    private final LinphoneCallStats mAudioStats = new LinphoneCallStats(this);

    LinphoneCall(CallDirection direction, LinphoneAddress local, LinphoneAddress remote, LinphoneCallParams params, State state) {
        mDirection = direction;
        mLocalAddress = local;
        mRemoteAddress = remote;
        mCurrentParams = params;
        mState = state;
    }

    synchronized void setState(State state) {
        mState = state;
        if (state == State.Connected && mConnectedAt < 0) {
            mConnectedAt = SystemClock.elapsedRealtime();
            mRemoteParams = mCurrentParams.copy();
        }
        if (state == State.StreamsRunning && mAuthenticationToken == null
                && mCurrentParams.getMediaEncryption() == LinphoneCore.MediaEncryption.ZRTP) {
            SecureRandom random = new SecureRandom();
            StringBuilder sas = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sas.append(SAS_ALPHABET.charAt(random.nextInt(SAS_ALPHABET.length())));
            }
            mAuthenticationToken = sas.toString();
        }
        if (state == State.CallEnd || state == State.Error) {
            mFinalDuration = getDuration();
        }
    }

    synchronized void setParams(LinphoneCallParams params) {
        mCurrentParams = params;
        if (mRemoteParams != null) {
            mRemoteParams = params.copy();
        }
    }

    synchronized void setErrorInfo(ErrorInfo errorInfo) {
        mErrorInfo = errorInfo;
    }

    synchronized boolean wasConnected() {
        return mConnectedAt >= 0;
    }

    public synchronized State getState() {
        return mState;
    }

    public LinphoneAddress getRemoteAddress() {
        return mRemoteAddress;
    }

    /** Seconds since the call was answered. */
    public synchronized int getDuration() {
        if (mFinalDuration >= 0) {
            return mFinalDuration;
        }
        if (mConnectedAt < 0) {
            return 0;
        }
        return (int) ((SystemClock.elapsedRealtime() - mConnectedAt) / 1000);
    }

    public synchronized LinphoneCallParams getCurrentParams() {
        return mCurrentParams;
    }

    public synchronized LinphoneCallParams getRemoteParams() {
        return mRemoteParams;
    }

    public synchronized ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    /** 1 once a parsable remote certificate was set, 0 before, -1 after an unusable one. */
    public synchronized int getCallSasResult() {
        return mSasResult;
    }

    public synchronized int setRemotePublicCert(String cert, int certLen, String username, int usernameLen) {
        try {
            String pem = cert.substring(0, Math.min(certLen, cert.length()));
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            mSasResult = 1;
            return 0;
        } catch (Exception e) {
            mSasResult = -1;
            return -1;
        }
    }

    public synchronized String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public synchronized boolean isAuthenticationTokenVerified() {
        return mTokenVerified;
    }

    public synchronized void setAuthenticationTokenVerified(boolean verified) {
        mTokenVerified = verified;
    }

    public String getRemoteUserAgent() {
        return null;
    }

    public String getRemoteContact() {
        return mRemoteAddress.asStringUriOnly();
    }

    public float getCurrentQuality() {
        return 4.0f;
    }

    public LinphoneCallStats getAudioStats() {
        return mAudioStats;
    }
}
