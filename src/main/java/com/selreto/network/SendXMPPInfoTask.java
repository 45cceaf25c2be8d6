/*
 * Sends a group chat message with no body that announces users added to or removed from a
 * multi-user chat. The room comes from the recipient JID and the message gets the given stanza id.
 * For the two known commands, an info element lists one item per user JID. The message goes out
 * over the shared XMPPConnection.mConnection.
 */
package com.selreto.network;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

/**
 *  Class that carries out the sending of the XMPP info messages
 */
public class SendXMPPInfoTask extends AsyncTask<Void, Void, Void> {

	private String mToJid;
	private String mBundleCommand;
	private String mMessageId;
	private HashMap<String, String> mMessageUser;

	public SendXMPPInfoTask(String recipient, String messageId, String bundleCommand, HashMap<String, String> users) {
		mToJid = recipient;
		mMessageId = messageId;
		mBundleCommand = bundleCommand;
		mMessageUser = users;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The recipient must contain '@'; only a domain part containing "conference" is treated as
		// a room.
		String suffix = mToJid.split("@")[1];
		if (suffix.contains("conference")) {
			Timber.d("Multi User Chat message");

			try{
				EntityBareJid entityBareJid = JidCreate.entityBareFrom(mToJid);
				MultiUserChat chat = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection).getMultiUserChat(entityBareJid);
				Message sendMessage = new Message(entityBareJid, Message.Type.groupchat);
				//set message ID
				sendMessage.setStanzaId(mMessageId);
				if (mBundleCommand != null) {
					switch (mBundleCommand) {
						case "ntq:muc:add":
							//add command for new users added to the conversation
							StandardExtensionElement.Builder mucAdd = StandardExtensionElement.builder("info", "ntq:muc:add");
							// Only the map keys are used as user JIDs; the values are ignored, and
							// an empty map yields an info element with no items.
							for (Map.Entry users : mMessageUser.entrySet()) {

								StandardExtensionElement.Builder users_container = StandardExtensionElement.builder("item", "ntq:item:user");
								users_container.addAttribute("jid", (String) users.getKey());

								mucAdd.addElement(users_container.build());
							}
							sendMessage.addExtension(mucAdd.build());
							break;
						case "ntq:muc:remove":
							//add command for user removed from the conversation
							StandardExtensionElement.Builder mucRemove = StandardExtensionElement.builder("info", "ntq:muc:remove");
							for (Map.Entry users : mMessageUser.entrySet()) {

								StandardExtensionElement.Builder users_container = StandardExtensionElement.builder("item", "ntq:item:user");
								users_container.addAttribute("jid", (String) users.getKey());

								mucRemove.addElement(users_container.build());
							}
							sendMessage.addExtension(mucRemove.build());
							break;
						// An unknown command, like a null one, still sends the message, but with
						// no extension.
						default:
							break;
					}
				}
				chat.sendMessage(sendMessage);
			} catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
				e.printStackTrace();
				// Send failures are logged to Crashlytics and otherwise swallowed; the task
				// returns nothing either way.
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			// For a recipient that is not a room, nothing is sent; the case is only logged.
			Timber.d("Private chat message");
		}
		return null;
	}
}
