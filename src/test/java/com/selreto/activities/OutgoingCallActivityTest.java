/*
 * A Robolectric test that places a SIP call to bob from a bare activity, checking the microphone
 * first. It then follows the call screen: the status must show ringing. The app must then start
 * InCallActivity and finish the outgoing screen. The core's current call must be to bob and
 * connected.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selreto.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Placing a call as the contact and call log screens do: the microphone check, then
 * startOutgoingCall; the call screen follows the call through LinphoneManager and CallManager and
 * hands over to the in-call screen once the far end answers.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    /**
     * This runs both before and after each test, so each test creates its own core and leaves none
     * behind.
     */
    @Before
    @After
    public void stopCore() {
        LinphoneManager.destroy();
    }

    @Test
    public void placedCallRingsThenConnectsAndOpensTheInCallScreen() {
        // RECORD_AUDIO is granted first, so the microphone check is expected to return true.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LinphoneManager.createAndStart(mApp);
        // A plain AppCompatActivity serves as the calling screen; startOutgoingCall only needs an
        // Activity.
        Activity caller = mHost.start(AppCompatActivity.class, null);

        assertTrue(OutgoingCallActivity.checkMicUseAndWarnUser(caller));
        assertTrue(OutgoingCallActivity.startOutgoingCall(caller, "sip:bob@localhost", "Bob"));
        Activity outgoing = mHost.follow(5);
        assertEquals(OutgoingCallActivity.class, outgoing.getClass());
        assertEquals("bob@localhost", ((TextView) outgoing.findViewById(R.id.outgoing_call_caller_address)).getText().toString());

        TextView status = outgoing.findViewById(R.id.outgoing_call_status);
        assertTrue(mHost.waitUntil(() -> mApp.getString(R.string.outgoing_status_ringing).contentEquals(status.getText()), 5));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it.
        assertTrue(mHost.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10));
        assertEquals(InCallActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(outgoing.isFinishing());
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals("bob", call.getRemoteAddress().getUserName());
        // Both states count as answered, since streams may or may not be running yet when this is
        // checked.
        assertTrue(call.getState() == LinphoneCall.State.Connected || call.getState() == LinphoneCall.State.StreamsRunning);
    }
}
