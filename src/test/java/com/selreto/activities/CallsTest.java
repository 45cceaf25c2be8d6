/*
 * Drives the app's call screens with Robolectric. It covers placing calls from the dial pad, a
 * contact's details and a group member, answering and declining incoming calls, the in-call
 * controls, the SAS check and its timeouts, and turning video on and off. openMainScreen brings
 * the app to the main screen of a logged-in user by starting MasterService, running remote
 * provisioning against the server, restarting the core and storing both passwords. stopApp stops
 * the service and resets the static state the tests share. Incoming calls come from
 * LinphoneCore.playIncomingCall, and each step follows the next started screen with AppHost.follow
 * and polls with await. CallLogTest reuses the static helpers and both shadows.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.fragments.GroupChatContactsFragment;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.network.RemoteProvisioningTask;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The call jobs from the main screen of a logged-in, unlocked user, through the core stand-in (it
 * plays the far end) and the stand-in servers (stubs/servers.sh start): phonebook, key server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallsTest.ShadowMicrophone.class, CallsTest.ShadowResultReceiver.class})
public class CallsTest {
    // The account used for provisioning. PASSWORD is also written to the core's auth section and
    // saved in the PasswordStore, so it must be one the server accepts.
    static final String USER = "alice";
    static final String PASSWORD = "alice-pass-1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    /** The microphone as another app may hold it: while busy, recording cannot start. */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * Static so a test can set it without reaching the shadow instance. stopApp clears it,
         * because a test failing while it is true would otherwise leave the microphone busy for
         * the next one.
         */
        static boolean sBusy;

        /**
         * Throws while busy and otherwise keeps Robolectric's recorder behaviour, so the app's
         * microphone check fails only in the steps that set sBusy.
         */
        @Override
        @Implementation
        protected void start() {
            if (sBusy) {
                throw new IllegalStateException("The microphone is in use");
            }
            super.start();
        }
    }

    /**
     * A ResultReceiver as the platform has it: a result sent to a receiver made with a handler
     * runs on that handler's thread (Robolectric's own shadow runs it on the sender's thread).
     */
    @Implements(ResultReceiver.class)
    public static class ShadowResultReceiver {
        /**
         * The real ResultReceiver this shadow is attached to, injected by Robolectric.
         */
        @RealObject
        private ResultReceiver mReal;

        /**
         * Calls the framework's own send through the reflector instead of Robolectric's, so the
         * platform code that posts the result to the receiver's handler runs.
         */
        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(ResultReceiverReflector.class, mReal).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface ResultReceiverReflector {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    @After
    public void tearDown() {
        stopApp(mApp, mHost);
    }

    @Test
    public void dialPadCallsANumberAndRefusesAnInvalidAddress() {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        // The dial pad is reached from the contacts tab's menu, so that tab must be open first.
        dialer.findViewById(R.id.dialer_activity_navigation_contacts).performClick();
        awaitView(dialer, R.id.contacts_list);
        assertTrue(shadowOf(dialer).clickMenuItem(R.id.contact_list_dial_pad));
        EditText address = awaitView(dialer, R.id.dialer_pad_address_field);
        // The connection panel, opened over it and closed, leaves the dial pad open.
        assertTrue(shadowOf(dialer).clickMenuItem(R.id.dialer_activity_options_registration_info));
        awaitView(dialer, R.id.btn_close).performClick();
        // btn_close exists only while the panel is open, so its removal shows the panel is gone.
        assertTrue(mHost.waitUntil(() -> dialer.findViewById(R.id.btn_close) == null, 5));
        assertTrue(address.isShown());

        // An address with a space is refused with a toast, and the core must hold no call.
        address.setText("bob smith@localhost");
        dialer.findViewById(R.id.dialer_fragment_dial_button).performClick();
        assertEquals(dialer.getString(R.string.dialpad_invalid_address), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());

        address.setText("");
        // The keys 1, 0, 0, 2, 2 give 10022; delete drops the last digit to 1002, and one more 1
        // makes 10021.
        for (int key : new int[] {R.id.dial_pad_number_one, R.id.dial_pad_number_zero, R.id.dial_pad_number_zero,
                R.id.dial_pad_number_two, R.id.dial_pad_number_two}) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.dialer_fragment_delete_button).performClick();
        dialer.findViewById(R.id.dial_pad_number_one).performClick();
        assertEquals("10021", address.getText().toString());
        dialer.findViewById(R.id.dialer_fragment_dial_button).performClick();

        Activity outgoing = mHost.follow(5);
        assertTrue(outgoing instanceof OutgoingCallActivity);
        // The outgoing screen shows the number with the domain added, while the in-call screen
        // names the caller by the number alone.
        assertEquals("10021@localhost", text(outgoing, R.id.outgoing_call_caller_address));
        Activity inCall = followInCall();
        assertEquals("10021", text(inCall, R.id.in_call_caller_name));
        hangUp(inCall);
    }

    @Test
    public void callFromContactDetailsChecksTheMicrophone() {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        Activity details = openContactDetails(dialer, "Bob Brown");
        assertEquals("bob", text(details, R.id.contact_detail_sipid));

        // No microphone permission: the app asks for it and places no call.
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        details.findViewById(R.id.contact_detail_call_address).performClick();
        assertEquals(mApp.getString(R.string.permission_call_record_audio, mApp.getString(R.string.app_name)), dialogMessage());
        dismissDialog();
        // The microphone held by another app: a warning and no call.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMicrophone.sBusy = true;
        details.findViewById(R.id.contact_detail_call_address).performClick();
        assertEquals(mApp.getString(R.string.mic_recording_warning), dialogMessage());
        dismissDialog();
        // follow(1) returning null shows that no screen was started for the refused call.
        assertNull(mHost.follow(1));
        assertEquals(0, LinphoneManager.getLc().getCallsNb());

        // With the microphone free, the call goes through and the details screen finishes.
        ShadowMicrophone.sBusy = false;
        details.findViewById(R.id.contact_detail_call_address).performClick();
        Activity outgoing = mHost.follow(5);
        assertTrue(outgoing instanceof OutgoingCallActivity);
        assertTrue(details.isFinishing());
        assertEquals("Bob Brown", text(outgoing, R.id.outgoing_call_caller_name));
        Activity inCall = followInCall();
        assertEquals("Bob Brown", text(inCall, R.id.in_call_caller_name));
        hangUp(inCall);
    }

    @Test
    public void callFromAGroupMember() throws Exception {
        openMainScreen(mApp, mHost);
        // The messaging side, as LauncherActivity starts it.
        mApp.startService(new Intent(Utils.INTENT_ACTION_START_XMPP_SERVICE).setClass(mApp, MasterService.class));
        // The group needs the messaging connection, so the test waits for MessagingService to be
        // CONNECTED before making it.
        assertTrue(mHost.waitUntil(() -> MessagingService.getState() == XMPPConnection.ConnectionState.CONNECTED, 60));
        // A group of alice (owner) and bob, made as the contacts picker hands it to the group screen.
        GroupChatContactsFragment.groupContactList.clear();
        // groupContactList is static, so it is cleared first to keep out entries from another
        // test; each entry is a name and an address joined by a semicolon.
        GroupChatContactsFragment.groupContactList.add("Bob Brown;bob@localhost");
        Activity create = mHost.start(CreateGroupActivity.class, null);
        EditText title = create.findViewById(R.id.group_title_input);
        // The user taps the field (Robolectric keeps the focus the platform would report).
        title.requestFocus();
        shadowOf(create).setCurrentFocus(title);
        title.setText("Team");
        create.findViewById(R.id.create_group_button).performClick();
        // Creating the group goes through the server, hence the longer limit; the message shows
        // what was started if it is not the group screen.
        Activity group = mHost.follow(30);
        assertTrue(String.valueOf(group), group instanceof GroupChatActivity);
        assertTrue(shadowOf(group).clickMenuItem(R.id.xmpp_chat_menu_group_info));
        Activity info = mHost.follow(10);
        assertTrue(info instanceof GroupInfoActivity);
        RecyclerView members = awaitView(info, R.id.rvParticipants);
        await(() -> rowWithText(members, "Bob Brown") != null);
        rowWithText(members, "Bob Brown").performClick();
        // alice owns the group: grant, revoke, remove, message, call.
        chooseDialogItem(4);
        // chooseDialogItem counts from zero, so item 4 is the last one listed, the call; the
        // outgoing screen follows and the info screen finishes.
        Activity outgoing = mHost.follow(5);
        assertTrue(outgoing instanceof OutgoingCallActivity);
        assertTrue(info.isFinishing());
        Activity inCall = followInCall();
        assertEquals("Bob Brown", text(inCall, R.id.in_call_caller_name));
        hangUp(inCall);
    }

    @Test
    public void incomingCallIsAnsweredAndASecondOneDeclined() throws Exception {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        // bob is in the phonebook, so the incoming screen shows his name as well as his address.
        LinphoneCall first = LinphoneCore.playIncomingCall("sip:bob@localhost");
        Activity incoming = mHost.follow(5);
        assertTrue(incoming instanceof IncomingCallActivity);
        assertEquals("Bob Brown", text(incoming, R.id.incoming_call_caller_name));
        assertEquals("bob@localhost", text(incoming, R.id.incoming_call_caller_address));
        incoming.findViewById(R.id.incoming_call_answer).performClick();
        Activity inCall = mHost.follow(5);
        assertTrue(inCall instanceof InCallActivity);
        assertEquals("Bob Brown", text(inCall, R.id.in_call_caller_name));
        // The first call must be running before the second rings, so the second arrives while one
        // call is active.
        await(() -> first.getState() == LinphoneCall.State.StreamsRunning);

        // A second call rings during the first one: the in-call screen shows it, and declining it
        // leaves the first call running.
        LinphoneCall second = LinphoneCore.playIncomingCall("sip:carol@localhost");
        Activity ringing = mHost.follow(5);
        assertTrue(ringing instanceof IncomingCallActivity);
        assertEquals("Carol Clark", text(ringing, R.id.incoming_call_caller_name));
        ringing.findViewById(R.id.incoming_call_decline).performClick();
        await(() -> ringing.isFinishing() && second.getState() == LinphoneCall.State.CallReleased);
        assertFalse(inCall.isFinishing());
        assertEquals(LinphoneCall.State.StreamsRunning, first.getState());
        // getCallsNb counts the core's calls, so one means the declined call was released and the
        // first was kept.
        assertEquals(1, LinphoneManager.getLc().getCallsNb());
        hangUp(inCall);
        assertFalse(dialer.isFinishing());
    }

    @Test
    public void inCallControlsAndTheSasCheck() throws Exception {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:1001@localhost");
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall call = lc.getCurrentCall();
        // The peer has no certificate on the key server, so the user compares the SAS.
        TextView sas = awaitView(inCall, R.id.in_call_sas_text);
        // The SAS shown is the core's token in upper case, orange until the user confirms it and
        // green after.
        assertEquals(call.getAuthenticationToken().toUpperCase(), sas.getText().toString());
        assertEquals(inCall.getColor(R.color.darker_orange), sas.getCurrentTextColor());
        sas.performClick();
        assertEquals(inCall.getString(R.string.activity_in_call_sas_verify_message, sas.getText()), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(call.isAuthenticationTokenVerified());
        assertEquals(inCall.getColor(R.color.darker_green), sas.getCurrentTextColor());
        // The far end's quality (4) is good: no warning.
        assertFalse(inCall.findViewById(R.id.incall_poor_network).isShown());

        // Mute acts on the core; the speaker acts on both the core and the platform's
        // AudioManager.
        inCall.findViewById(R.id.in_call_control_mute).performClick();
        assertTrue(lc.isMicMuted());
        inCall.findViewById(R.id.in_call_control_speaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        assertTrue(mApp.getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());

        // The first hold click pauses the call, and the timer then shows the paused text in place
        // of the time.
        inCall.findViewById(R.id.in_call_control_hold).performClick();
        await(() -> call.getState() == LinphoneCall.State.Paused);
        assertEquals(inCall.getString(R.string.activity_in_call_paused), text(inCall, R.id.in_call_timer));
        // Resuming needs the microphone.
        ShadowMicrophone.sBusy = true;
        // The second click tries to resume; with the microphone busy, the warning shows instead.
        inCall.findViewById(R.id.in_call_control_hold).performClick();
        assertEquals(mApp.getString(R.string.mic_recording_warning), dialogMessage());
        dismissDialog();
        // The condition is never true, so this only lets time pass; the call must still be Paused
        // afterwards.
        mHost.waitUntil(() -> false, 1);
        assertEquals(LinphoneCall.State.Paused, call.getState());
        ShadowMicrophone.sBusy = false;
        inCall.findViewById(R.id.in_call_control_hold).performClick();
        await(() -> call.getState() == LinphoneCall.State.StreamsRunning);
        hangUp(inCall);
        // The main screen offers no way back to the ended call.
        assertNull(MasterService.sPausedCall);
        // sPausedCall is cleared once the call ends, and the return-to-call button stays hidden.
        assertFalse(dialer.findViewById(R.id.dialer_return_to_call).isShown());
    }

    @Test
    public void aCallStaysUpWhileItsStreamsRunAndEndsWhenTheyStop() throws Exception {
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:1001@localhost");
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        // Confirming the SAS first keeps the auto-SAS timeout from ending the call during the
        // minute that follows.
        awaitView(inCall, R.id.in_call_sas_text).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // idleFor advances the main looper's clock and runs what falls due, so a minute of timers
        // fires without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(inCall.isFinishing());
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // On hold no audio comes in: after 30 s the call is given up.
        inCall.findViewById(R.id.in_call_control_hold).performClick();
        await(() -> call.getState() == LinphoneCall.State.Paused);
        // 31 s goes just past the hold limit; the screen then finishes and the reconnect-failed
        // toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(inCall::isFinishing);
        assertEquals(mApp.getString(R.string.call_reconnect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answeringASecondCallHoldsTheFirstUntilItEnds() throws Exception {
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:2525@localhost");
        LinphoneCall first = LinphoneManager.getLc().getCurrentCall();
        // The user confirms the SAS: the auto-SAS timeout does not end the call.
        awaitView(inCall, R.id.in_call_sas_text).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> first.getState() == LinphoneCall.State.StreamsRunning);
        // Answering the second call must put the first on hold while the new current call runs.
        Activity second = answerCallFrom("sip:bob@localhost");
        await(() -> first.getState() == LinphoneCall.State.Paused
                && LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        // Hanging up on the front screen resumes the held call, leaving one call running. The same
        // screen stays open and now names the resumed caller.
        second.findViewById(R.id.in_call_hangup).performClick();
        await(() -> LinphoneManager.getLc().getCallsNb() == 1 && first.getState() == LinphoneCall.State.StreamsRunning);
        // The screen in front names the caller whose call runs again.
        assertEquals("2525", text(second, R.id.in_call_caller_name));
    }

    @Test
    public void answeringACallWhileAnotherIsHeldShowsTheAnsweredCaller() throws Exception {
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:4411@localhost");
        LinphoneCall held = LinphoneManager.getLc().getCurrentCall();
        // Here the user holds the first call before the second rings, rather than answering
        // putting it on hold.
        await(() -> held.getState() == LinphoneCall.State.StreamsRunning);
        inCall.findViewById(R.id.in_call_control_hold).performClick();
        await(() -> held.getState() == LinphoneCall.State.Paused);
        Activity second = answerCallFrom("sip:erin@localhost");
        // The in-call screen must name the caller just answered, not the held one.
        assertEquals("Erin Evans", text(second, R.id.in_call_caller_name));
    }

    @Test
    public void rejectingTheSasEndsTheCall() throws Exception {
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:1001@localhost");
        TextView sas = awaitView(inCall, R.id.in_call_sas_text);
        sas.performClick();
        // The negative button rejects the SAS; the call ends and the core holds none.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        await(inCall::isFinishing);
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void thePeersCertificateVerifiesTheCallAndTheSboxIsShown() throws Exception {
        // Enrolling bob first gives the key server a certificate for him, so the call is verified
        // without the user comparing the SAS.
        enrolOnServer("bob", "bob-pass-2");
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:bob@localhost");
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        TextView sas = awaitView(inCall, R.id.in_call_sas_text);
        // The core's SAS result must reach 1 before the colour turns green.
        await(() -> call.getCallSasResult() == 1);
        await(() -> inCall.getColor(R.color.darker_green) == sas.getCurrentTextColor());
        // The green colour here comes from the certificate, so the token is still not verified by
        // the user.
        assertFalse(call.isAuthenticationTokenVerified());
        // The key server's SBox shared by the two users: none, the standard cipher.
        TextView sbox = awaitView(inCall, R.id.in_call_sbox_text);
        assertEquals(inCall.getString(R.string.activity_in_call_cipher_standard), sbox.getText().toString());
        // Past the auto-SAS timeout (10 s) the call runs on.
        mHost.waitUntil(() -> false, 11);
        // The wait above never ends early, so it runs past the timeout, and the call must still be
        // running.
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        hangUp(inCall);
    }

    @Test
    public void autoSasTimeoutEndsAnUnverifiedCall() throws Exception {
        // 1001 has no certificate on the key server and the user does not confirm the SAS.
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:1001@localhost");
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        // The first wait shows the call is not ended at once; the second shows that it ends
        // without any action by the user and is released in the core.
        mHost.waitUntil(() -> false, 8);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertTrue(mHost.waitUntil(inCall::isFinishing, 10));
        assertEquals(LinphoneCall.State.CallReleased, call.getState());
    }

    @Test
    public void aCallNeitherZrtpNorSrtpIsEnded() throws Exception {
        openMainScreen(mApp, mHost);
        // Media encryption is set to none on the running core's config before the call rings, so
        // the call carries neither encryption and the app ends it with a toast.
        LinphonePreferences.instance().getConfig().setString("sip", "media_encryption", "none");
        Activity inCall = answerCallFrom("sip:bob@localhost");
        await(inCall::isFinishing);
        assertEquals(inCall.getString(R.string.activity_in_call_invalid_encryption), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void videoOnSwitchCameraMuteOffAndHangUp() throws Exception {
        openMainScreen(mApp, mHost);
        Activity inCall = answerCallFrom("sip:bob@localhost");
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall call = lc.getCurrentCall();
        await(() -> call.getState() == LinphoneCall.State.StreamsRunning);

        // Turning video on shows the video controls and enables video in the call's current
        // parameters.
        inCall.findViewById(R.id.in_call_control_videocall).performClick();
        View switchCamera = awaitView(inCall, R.id.in_video_switch_camera);
        assertTrue(call.getCurrentParams().getVideoEnabled());
        int camera = lc.getVideoDevice();
        switchCamera.performClick();
        // The assertion expects camera indices 0 and 1, so switching moves to the other one.
        assertEquals(1 - camera, lc.getVideoDevice());
        // The video screen's mute also mutes the core's microphone.
        inCall.findViewById(R.id.in_video_control_mute).performClick();
        assertTrue(lc.isMicMuted());

        // Video off: the voice screen comes back, the call goes on without video.
        inCall.findViewById(R.id.in_video_disable).performClick();
        // Turning video off starts a new in-call screen and finishes the video one.
        Activity voice = mHost.follow(5);
        assertTrue(voice instanceof InCallActivity);
        assertTrue(inCall.isFinishing());
        assertFalse(call.getCurrentParams().getVideoEnabled());
        // Time is let pass so that a video view added late would show; none must be there.
        mHost.waitUntil(() -> false, 1);
        assertNull(voice.findViewById(R.id.in_video_hangup));

        // Turning video on again from the voice screen and hanging up there ends the call and
        // leaves the core with none.
        voice.findViewById(R.id.in_call_control_videocall).performClick();
        awaitView(voice, R.id.in_video_hangup).performClick();
        await(voice::isFinishing);
        assertEquals(0, lc.getCallsNb());
    }

    // ---------------------------------------------------------------- steps

    /** On the main screen: a call rings in and the user answers it. */
    private Activity answerCallFrom(String from) throws Exception {
        LinphoneCore.playIncomingCall(from);
        Activity incoming = mHost.follow(5);
        assertTrue(incoming instanceof IncomingCallActivity);
        incoming.findViewById(R.id.incoming_call_answer).performClick();
        Activity inCall = mHost.follow(5);
        assertTrue(inCall instanceof InCallActivity);
        return inCall;
    }

    // Opens the contacts tab and taps the contact's row; the screen that follows must be
    // ContactDetailActivity.
    private Activity openContactDetails(DialerActivity dialer, String name) {
        dialer.findViewById(R.id.dialer_activity_navigation_contacts).performClick();
        RecyclerView contacts = awaitView(dialer, R.id.contacts_list);
        await(() -> rowWithText(contacts, name) != null);
        rowWithText(contacts, name).performClick();
        Activity details = mHost.follow(5);
        assertTrue(details instanceof ContactDetailActivity);
        return details;
    }

    /** The outgoing screen rings, then hands over to the in-call screen when the far end answers. */
    private Activity followInCall() {
        // The limit is longer than for other follows because the far end must answer first; the
        // message prints what was started if it is not the in-call screen.
        Activity inCall = mHost.follow(10);
        assertTrue(String.valueOf(inCall), inCall instanceof InCallActivity);
        return inCall;
    }

    // Waits both for the screen to finish and for the core to hold no call, so the next step
    // starts with no call left.
    private void hangUp(Activity inCall) {
        inCall.findViewById(R.id.in_call_hangup).performClick();
        await(inCall::isFinishing);
        await(() -> LinphoneManager.getLc().getCallsNb() == 0);
    }

    // ---------------------------------------------------------------- the app as log-in leaves it

    /**
     * The main screen of alice, logged in and unlocked: MasterService running, the account
     * provisioned and enrolled by the server, its password and the app password stored, as
     * LoginActivity, CreatePasswordActivity and LauncherActivity leave them.
     */
    static DialerActivity openMainScreen(Application app, AppHost host) {
        try {
            // commit, unlike apply, writes synchronously, so the settings are in place before the
            // service starts.
            app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                    .putString("server", "127.0.0.1").putBoolean("isFirstRegistration", false).commit();
            // Granted when the main screen first asked for them.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA, Manifest.permission.USE_FULL_SCREEN_INTENT);
            // The contacts provider is cleared so the phonebook wait below needs a fresh download
            // for this log-in.
            ContactsProvider.clearIfInitialised();
            app.startService(new Intent(Intent.ACTION_MAIN).setClass(app, MasterService.class));
            assertTrue(host.waitUntil(MasterService::isReady, 10));

            // Both the finish and the error callbacks set the reference, so the wait ends either
            // way and the assert then tells success from the error text.
            AtomicReference<String> provisioned = new AtomicReference<>();
            new RemoteProvisioningTask(app, USER, PASSWORD, app.getString(R.string.default_domain),
                    new RemoteProvisioningTask.ProvisioningListener() {
                        @Override public void onStartProvisioning() {}
                        @Override public void onFinishProvisioning(String r) { provisioned.set(r); }
                        @Override public void onProgressUpdate(int progress) {}
                        @Override public void onProvisioningError(String error) { provisioned.set(error); }
                    }).execute();
            assertTrue(host.waitUntil(() -> provisioned.get() != null, 60));
            assertEquals(RemoteProvisioningTask.PROVISIONING_SUCCESS, provisioned.get());
            // The core is restarted to pick up the provisioned configuration, and the listener is
            // added to the core that getLc returns after the restart.
            LinphoneManager.getInstance().restartLinphoneCore();
            AtomicReference<LinphoneCore.RemoteProvisioningState> configured = new AtomicReference<>();
            LinphoneManager.getLc().addListener(new LinphoneCoreListenerBase() {
                @Override
                public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
                    configured.set(state);
                }
            });
            LinphonePreferences prefs = LinphonePreferences.instance();
            // The account password goes both into the core's auth section and into the
            // PasswordStore, and the user name goes into the app's preferences.
            prefs.getConfig().setString("auth_info_0", "username", USER);
            prefs.getConfig().setString("auth_info_0", "passwd", PASSWORD);
            PasswordStore.getInstance(app).savePassword(PASSWORD);
            app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("username", USER).commit();
            // The configuring status must report success before the app password is stored and the
            // first launch is marked done.
            assertTrue(host.waitUntil(() -> configured.get() != null, 10));
            assertEquals(LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful, configured.get());
            PasswordStore.getInstance(app).storeLocalPassword("app-pass-1");
            prefs.firstLaunchSuccessful();
            prefs.firstRemoteProvisioningSuccessful();
            // LauncherActivity, for the server's compatibility version 3009005.
            Utils.setAutoSasVersion(app, 1);
        } catch (PasswordStore.PasswordStoreException e) {
            // The checked exception becomes an AssertionError, so callers need not declare it and
            // the test fails with its cause.
            throw new AssertionError(e);
        }
        // The phonebook, downloaded at log-in.
        assertTrue(host.waitUntil(() -> ContactsProvider.getInstance().findContactByUsername("bob") != null, 20));
        // The phonebook wait ends once bob is found, which callers rely on for shown names. The
        // dialer opens with app_unlocked set and must not finish at once.
        DialerActivity dialer = host.start(DialerActivity.class, new Intent(app, DialerActivity.class).putExtra("app_unlocked", true));
        assertFalse(dialer.isFinishing());
        return dialer;
    }

    static void stopApp(Application app, AppHost host) {
        // runStartedServices follows the stop so the host processes it. The connection wait's
        // result is ignored: the cleanup goes on after its limit either way.
        app.stopService(new Intent(Intent.ACTION_MAIN).setClass(app, MasterService.class));
        host.runStartedServices();
        // No XMPP thread goes on touching the screens of this test in the next one.
        host.waitUntil(() -> XMPPConnection.mConnection == null || !XMPPConnection.mConnection.isConnected(), 10);
        // The contacts provider, sPausedCall and sBusy are static, so they are reset here for the
        // next test.
        ContactsProvider.clearIfInitialised();
        MasterService.sPausedCall = null;
        ShadowMicrophone.sBusy = false;
    }

    /** The user's own device enrols once (update.php?enrol=true): the key server then has a certificate for them. */
    static void enrolOnServer(String user, String password) throws Exception {
        // Uses digest authentication with the user's own credentials; try-with-resources closes
        // the response, and the server must answer 200.
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new DigestAuthenticator(new Credentials(user, password))).build();
        try (Response response = client.newCall(new Request.Builder().url("https://localhost/update.php?enrol=true").build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    // ---------------------------------------------------------------- reading the screen

    void await(BooleanSupplier condition) {
        // A timeout fails the test with "timed out" instead of running the next step on an unready
        // screen.
        assertTrue("timed out", mHost.waitUntil(condition, 20));
    }

    <T extends View> T awaitView(Activity activity, int id) {
        // The cast to T is unchecked, so a view of another type fails at the caller with
        // ClassCastException.
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    // Both overloads cast to TextView, so a view that is not a TextView throws ClassCastException.
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row (item view) of the list that shows the text, or null. */
    static View rowWithText(RecyclerView list, String text) {
        // getChildCount covers only the rows the list has laid out, so a row scrolled out of view
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // Searches the view tree depth-first and matches only the whole text of a TextView through
    // contentEquals; the first match ends the search.
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Asserts that a dialog is showing, then reads its standard message view, which must be a
    // TextView.
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Handles both the AppCompat and the framework AlertDialog; any other dialog type throws
    // ClassCastException.
    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseDialogItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // getChildAt counts only the list's laid-out children, so the position matches the item
        // only while the list is scrolled to the top. The idle runs the work the item click posts.
        items.performItemClick(items.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dismissDialog() {
        // Dismissing clicks no button, so no button listener runs.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
