package com.selreto.activities;

import static com.selreto.activities.CallsTest.chooseDialogItem;
import static com.selreto.activities.CallsTest.clickDialogButton;
import static com.selreto.activities.CallsTest.openMainScreen;
import static com.selreto.activities.CallsTest.rowWithText;
import static com.selreto.activities.CallsTest.stopApp;
import static com.selreto.activities.CallsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;
import com.selreto.XMPPConnection;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The group chat jobs from the main screen of a logged-in user (alice), through the app's screens
 * and the stand-in servers (XMPP server with its qmunicate:* IQs).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        stopApp(mApp, mHost);
    }

    @Test
    public void createsAGroupFromPickedContactsAndRefusesAnEmptyName() {
        CreateGroupActivity create = pickBob(mHost, connectedMainScreen());
        assertEquals("1", text(create, R.id.participants_count));
        create.findViewById(R.id.create_group_button).performClick();
        assertEquals(mApp.getString(R.string.notify_empty_title), ShadowToast.getTextOfLatestToast());
        assertNull(mHost.follow(1));

        String name = "Team " + UUID.randomUUID().toString().substring(0, 8);
        GroupChatActivity group = create(mHost, create, name);
        assertEquals(name, String.valueOf(group.getSupportActionBar().getTitle()));
        assertTrue(room(group).endsWith("@conference.localhost"));
    }

    @Test
    public void theOwnerGrantsAdminAndRemovesAMember() throws Exception {
        GroupChatActivity group = create(mHost, pickBob(mHost, connectedMainScreen()), "Crew");
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection)
                .getMultiUserChat(JidCreate.entityBareFrom(room(group)));

        // Grant admin: the server makes bob an owner, and the members list shows him as admin.
        memberDialog(group, "Bob Brown");
        chooseDialogItem(0);
        assertEquals(2, muc.getOwners().size());
        Activity info = groupInfo(mHost, group);
        assertTrue(rowWithText(info.findViewById(R.id.rvParticipants), "Bob Brown")
                .findViewById(R.id.item_contact_single_admin).isShown());
        info.finish();

        // Remove: bob is no longer affiliated with the room and leaves the members list.
        memberDialog(group, "Bob Brown");
        chooseDialogItem(2);
        await(() -> affiliated(muc, "bob") == 0);
        info = groupInfo(mHost, group);
        assertEquals("1", text(info, R.id.group_info_participants_count));
        assertNull(rowWithText(info.findViewById(R.id.rvParticipants), "Bob Brown"));
    }

    /**
     * The owner manages the group from its info screen: rename and type (the room's config event
     * comes back to the group screen), add a participant, grant and revoke admin, clear the
     * history, reset the crypto sessions and destroy the room.
     */
    @Test
    public void theOwnerManagesTheGroupFromItsInfoScreen() throws Exception {
        GroupChatActivity group = create(mHost, pickBob(mHost, connectedMainScreen()), "Crew");
        String room = room(group);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection)
                .getMultiUserChat(JidCreate.entityBareFrom(room));

        rename(mHost, group, "Crew 2");
        // The server has it (the group screen keeps the old title: the room's name is read back
        // through disco#info, which Smack answers from its entity-caps cache of the room).
        await(() -> "Crew 2".equals(config(muc, "muc#roomconfig_roomname")));

        Activity info = groupInfo(mHost, group);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_change_group_type));
        chooseDialogItem(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> "broadcast".equals(config(muc, "muc#roomconfig_roomdesc")));

        // Add carol: the server makes her a member.
        GroupChatActivity again = addCarol(mHost, group);
        await(() -> affiliated(muc, "carol") == 1);

        // Admin granted, then revoked: bob is an owner, then a member again.
        memberDialog(again, "Bob Brown");
        chooseDialogItem(0);
        assertEquals(2, muc.getOwners().size());
        memberDialog(again, "Bob Brown");
        chooseDialogItem(1);
        assertEquals(1, muc.getOwners().size());
        assertEquals(2, muc.getMembers().size());

        // Clear: one info line is left.
        info = groupInfo(mHost, again);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_clear_group_content));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(info::isFinishing);
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData(room)) {
            assertEquals(1, c.getCount());
        }
        // Back in the group, the chat shows it at once.
        RecyclerView messages = again.findViewById(R.id.xmpp_chat_message_list);
        await(() -> messages.getAdapter().getItemCount() == 1);

        info = groupInfo(mHost, again);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_reset_crypto_session));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(info::isFinishing);

        // Destroy: back to the main screen, and the room's end comes back as its config event.
        info = groupInfo(mHost, again);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_delete_group));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity main = mHost.follow(10);
        assertTrue(String.valueOf(main), main instanceof DialerActivity);
        await(() -> !mApp.getSharedPreferences("groups", 0).getStringSet(CallsTest.USER, Collections.emptySet()).contains(room));
    }

    // ---------------------------------------------------------------- steps

    private DialerActivity connectedMainScreen() {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        // The messaging side, as LauncherActivity starts it.
        mApp.startService(new Intent(Utils.INTENT_ACTION_START_XMPP_SERVICE).setClass(mApp, MasterService.class));
        await(() -> MessagingService.getState() == XMPPConnection.ConnectionState.CONNECTED
                && MessagingService.getXMPPState() == XMPPConnection.XMPPState.DONE);
        return dialer;
    }

    /** Contacts tab, new group: the users the server lists (qmunicate:user:disco); bob is picked. */
    static CreateGroupActivity pickBob(AppHost host, DialerActivity dialer) {
        dialer.findViewById(R.id.dialer_activity_navigation_contacts).performClick();
        awaitView(host, dialer, R.id.new_group_button).performClick();
        Activity picker = host.follow(5);
        assertTrue(String.valueOf(picker), picker instanceof FragmentContainerActivity);
        // Nothing picked yet: refused.
        picker.findViewById(R.id.create_group_button).performClick();
        assertEquals(dialer.getString(R.string.notify_no_contacts_selected), ShadowToast.getTextOfLatestToast());
        Activity create = pick(host, picker, "Bob Brown", 5);
        assertTrue(String.valueOf(create), create instanceof CreateGroupActivity);
        return (CreateGroupActivity) create;
    }

    /** The picker's user listed by name is picked and confirmed: the activity the app then opens within seconds. */
    private static Activity pick(AppHost host, Activity picker, String name, int seconds) {
        RecyclerView users = awaitView(host, picker, R.id.rvContacts);
        await(host, () -> rowWithText(users, name) != null);
        rowWithText(users, name).performClick();
        picker.findViewById(R.id.create_group_button).performClick();
        return host.follow(seconds);
    }

    static GroupChatActivity create(AppHost host, CreateGroupActivity create, String name) {
        EditText title = create.findViewById(R.id.group_title_input);
        // The user taps the field (Robolectric keeps the focus the platform would report).
        title.requestFocus();
        shadowOf(create).setCurrentFocus(title);
        title.setText(name);
        create.findViewById(R.id.create_group_button).performClick();
        Activity group = host.follow(30);
        assertTrue(String.valueOf(group), group instanceof GroupChatActivity);
        return (GroupChatActivity) group;
    }

    static Activity groupInfo(AppHost host, GroupChatActivity group) {
        // The screen closed before this one has gone.
        host.waitUntil(() -> false, 1);
        assertTrue(shadowOf(group).clickMenuItem(R.id.xmpp_chat_menu_group_info));
        Activity info = host.follow(10);
        assertTrue(String.valueOf(info), info instanceof GroupInfoActivity);
        return info;
    }

    static void rename(AppHost host, GroupChatActivity group, String name) {
        Activity info = groupInfo(host, group);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_change_title));
        editTextOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Group info, add participants: carol is picked; the group screen comes back. */
    static GroupChatActivity addCarol(AppHost host, GroupChatActivity group) {
        Activity info = groupInfo(host, group);
        assertTrue(shadowOf(info).clickMenuItem(R.id.group_info_menu_add_participants));
        Activity picker = host.follow(5);
        assertTrue(String.valueOf(picker), picker instanceof FragmentContainerActivity);
        Activity back = pick(host, picker, "Carol Clark", 30);
        assertTrue(String.valueOf(back), back instanceof GroupChatActivity);
        group.finish();
        return (GroupChatActivity) back;
    }

    /** Group info, the member's row: the owner's choices for that member. */
    private void memberDialog(GroupChatActivity group, String name) {
        Activity info = groupInfo(mHost, group);
        RecyclerView members = awaitView(info, R.id.rvParticipants);
        await(() -> rowWithText(members, name) != null);
        rowWithText(members, name).performClick();
    }

    /** A value of the room's configuration on the server, or null. */
    private static String config(MultiUserChat muc, String field) {
        try {
            return muc.getConfigurationForm().getField(field).getValues().get(0);
        } catch (Exception e) {
            return null;
        }
    }

    static EditText editTextOf(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String room(Activity group) {
        return group.getIntent().getStringExtra(Utils.INTENT_OPEN_CHAT_ADDRESS);
    }

    private static int affiliated(MultiUserChat muc, String user) {
        try {
            List<Affiliate> all = new ArrayList<>(muc.getOwners());
            all.addAll(muc.getMembers());
            return (int) all.stream().filter(a -> a.getJid().toString().startsWith(user + "@")).count();
        } catch (Exception e) {
            return -1;
        }
    }

    void await(BooleanSupplier condition) {
        await(mHost, condition);
    }

    <T extends View> T awaitView(Activity activity, int id) {
        return awaitView(mHost, activity, id);
    }

    static void await(AppHost host, BooleanSupplier condition) {
        assertTrue("timed out", host.waitUntil(condition, 60));
    }

    static <T extends View> T awaitView(AppHost host, Activity activity, int id) {
        await(host, () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }
}
