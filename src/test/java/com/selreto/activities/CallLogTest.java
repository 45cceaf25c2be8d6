/*
 * Drives the call log tab of the main screen and its details screen with Robolectric. It borrows
 * CallsTest's log-in, screen-reading and dialog helpers and its two shadows. Calls ring in through
 * LinphoneCore.playIncomingCall and are answered or declined with takeCall, each one leaving a row
 * in the log. The tests check the list's order and names, the details screen's call-back and chat
 * actions, that its call item hides for an unknown party, and deletion by swipe and by the menu.
 * tearDown uses CallsTest.stopApp so the static state those helpers share is reset between tests.
 */
package com.selreto.activities;

import static com.selreto.activities.CallsTest.clickDialogButton;
import static com.selreto.activities.CallsTest.openMainScreen;
import static com.selreto.activities.CallsTest.rowWithText;
import static com.selreto.activities.CallsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The call log tab of the main screen and its details screen, filled by calls the user takes, as
 * in CallsTest (same log-in, core stand-in and servers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallsTest.ShadowMicrophone.class, CallsTest.ShadowResultReceiver.class})
public class CallLogTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        // Shared with CallsTest, so both classes reset MasterService, the contacts provider and
        // the microphone shadow in the same way.
        CallsTest.stopApp(mApp, mHost);
    }

    @Test
    public void listsTheCallsAndCallsBackOrChatsFromTheDetails() throws Exception {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        // The first call is answered and hung up, the second declined; both must show as rows, the
        // newest first.
        Activity inCall = takeCall("sip:bob@localhost", true);
        inCall.findViewById(R.id.in_call_hangup).performClick();
        await(inCall::isFinishing);
        takeCall("sip:carol@localhost", false);

        RecyclerView log = openCallLog(dialer);
        await(() -> log.getChildCount() == 2);
        // carol rang last, so her row is at position 0.
        assertEquals("Carol Clark", text(log.getChildAt(0), R.id.call_log_item_fullname));
        assertEquals("Bob Brown", text(log.getChildAt(1), R.id.call_log_item_fullname));

        Activity details = openDetails(log, "Bob Brown");
        assertEquals("bob@localhost", text(details, R.id.call_log_detail_user_address));
        RecyclerView calls = details.findViewById(R.id.call_log_detail_list);
        // Only the one answered call exists with this party, so the details list has one incoming
        // entry.
        assertEquals(1, calls.getAdapter().getItemCount());
        assertEquals(details.getString(R.string.contact_log_detail_item_incoming),
                text(calls.getChildAt(0), R.id.item_call_log_detail_direction_text));
        // bob is in the phonebook: the call item shows.
        await(() -> callItem(details).isVisible());
        // Calling back from the details opens the outgoing screen and finishes the details screen;
        // the in-call screen follows once the far end answers.
        assertTrue(shadowOf(details).clickMenuItem(R.id.call_details_activity_options_call));
        Activity outgoing = mHost.follow(5);
        assertTrue(outgoing instanceof OutgoingCallActivity);
        assertTrue(details.isFinishing());
        Activity callBack = mHost.follow(10);
        assertTrue(callBack instanceof InCallActivity);
        callBack.findViewById(R.id.in_call_hangup).performClick();
        await(callBack::isFinishing);

        // Back on the tab, the call just made heads the list.
        await(() -> log.getChildCount() == 3 && "Bob Brown".equals(text(log.getChildAt(0), R.id.call_log_item_fullname)));
        // The tab's list refreshed without being reopened: three rows with bob on top show the
        // call back was logged as the newest entry.
        Activity again = openDetails(log, "Carol Clark");
        assertTrue(shadowOf(again).clickMenuItem(R.id.call_details_activity_options_chat));
        // The chat action starts XMPPChatActivity with the party's address in the SipUri extra,
        // and it finishes the details screen.
        Intent chat = shadowOf(mApp).getNextStartedActivity();
        assertEquals(XMPPChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("carol@localhost", chat.getStringExtra("SipUri"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void theCallItemShowsOnlyForAPartyInThePhonebookOrAGroup() throws Exception {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        takeCall("sip:1001@localhost", false);
        RecyclerView log = openCallLog(dialer);
        Activity details = openDetails(log, "1001");
        // The check runs in the background; it finds 1001 neither in the phonebook nor in a group.
        mHost.waitUntil(() -> false, 2);
        assertFalse(callItem(details).isVisible());
        // Hiding the call item does not hide the rest of the screen: the details list still shows.
        assertTrue(details.findViewById(R.id.call_log_detail_list).isShown());
    }

    @Test
    public void deletesOneEntryThenAll() throws Exception {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        // Three declined calls, newest first, give the rows dave, carol, bob. Row 1 is carol's, so
        // the two rows left must be dave's and bob's.
        takeCall("sip:bob@localhost", false);
        takeCall("sip:carol@localhost", false);
        takeCall("sip:dave@localhost", false);
        RecyclerView log = openCallLog(dialer);
        await(() -> log.getChildCount() == 3);
        LinphoneCore lc = LinphoneManager.getLc();

        swipe(log, 1);
        assertEquals(mApp.getString(R.string.title_delete_message), CallsTest.dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> log.getChildCount() == 2);
        // The swipe delete must reach the core's logs, not just the list.
        assertEquals(2, lc.getCallLogs().length);
        assertNotNull(rowWithText(log, "Dave Desk"));
        assertNotNull(rowWithText(log, "Bob Brown"));

        assertTrue(shadowOf(dialer).clickMenuItem(R.id.call_log_menu_delete_all));
        // No wait follows. The delete-all must be done once the confirm click's looper work has
        // run, because the core's log count is checked at once.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lc.getCallLogs().length);
        assertFalse(log.isShown());
    }

    // ---------------------------------------------------------------- steps

    /** A call rings in on the main screen; the user answers it (the in-call screen) or declines it. */
    private Activity takeCall(String from, boolean answer) throws Exception {
        LinphoneCall call = LinphoneCore.playIncomingCall(from);
        Activity incoming = mHost.follow(5);
        assertTrue(incoming instanceof IncomingCallActivity);
        incoming.findViewById(answer ? R.id.incoming_call_answer : R.id.incoming_call_decline).performClick();
        // A declined call waits for CallReleased so its log entry exists before the next call
        // rings; null is returned because there is no in-call screen.
        if (!answer) {
            await(() -> incoming.isFinishing() && call.getState() == LinphoneCall.State.CallReleased);
            return null;
        }
        Activity inCall = mHost.follow(5);
        assertTrue(inCall instanceof InCallActivity);
        return inCall;
    }

    private RecyclerView openCallLog(DialerActivity dialer) {
        dialer.findViewById(R.id.dialer_activity_navigation_log).performClick();
        // The list exists only once the tab's fragment is attached, so findViewById returns null
        // until then; both presence and visibility are checked.
        await(() -> dialer.findViewById(R.id.call_history_list_view) != null && dialer.findViewById(R.id.call_history_list_view).isShown());
        return dialer.findViewById(R.id.call_history_list_view);
    }

    private Activity openDetails(RecyclerView log, String name) {
        // rowWithText looks only at rows the list has laid out, so this wait also covers the
        // adapter filling in.
        await(() -> rowWithText(log, name) != null);
        // The click goes to the row's root view, and the details screen that opens must show the
        // same name.
        rowWithText(log, name).findViewById(R.id.call_log_item_root).performClick();
        Activity details = mHost.follow(5);
        assertTrue(details instanceof CallLogDetailActivity);
        assertEquals(name, text(details, R.id.call_log_detail_user_name));
        return details;
    }

    /** The call item of the menu the screen's action bar shows. */
    private static MenuItem callItem(Activity details) {
        // findItem returns null for an item missing from the menu, which callers would hit as a
        // NullPointerException.
        Toolbar actionBar = details.findViewById(androidx.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.call_details_activity_options_call);
    }

    /** Drags the row to the left, off the list. */
    private void swipe(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // The touch is at the vertical middle of the row and starts 5 px inside its right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
        // Ten moves, 10 ms apart, each a tenth of the row's width further left. For a 1080 px row,
        // x goes 1075, 967, 859 and so on down to -5. The up event then lands a full width past
        // the left edge at 110 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, row.getWidth() - 5 - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, -row.getWidth(), y, 0));
        // Returns once the confirm dialog shows, so callers can read its message at once.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private void await(BooleanSupplier condition) {
        // A timeout fails the test with "timed out" rather than letting the next step run on a
        // screen that is not ready.
        assertTrue("timed out", mHost.waitUntil(condition, 20));
    }
}
