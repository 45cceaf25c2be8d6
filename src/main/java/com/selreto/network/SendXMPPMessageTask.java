/*
 * Sends one text message over the shared XMPPConnection.mConnection, either to a multi-user chat
 * room or to a single contact. A recipient whose domain part contains "conference" gets a
 * groupchat message; any other gets a chat message through ChatManager. The stanza id comes from
 * the caller, and optional command elements that point to another message id are attached.
 * Failures are logged to Crashlytics.
 */
package com.selreto.network;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

/**
 *  Class that carries out the sending of the XMPP messages
 */
public class SendXMPPMessageTask extends AsyncTask<Void, Void, Void> {

	private String mToJid;

	private String mBundleCommand;
	private String mMessageBody;
	private String mStanzaId;
	private String mCommandId;

	public SendXMPPMessageTask(String message, String recipient, String stanzaId, String commandId, String command) {
		mMessageBody = message;
		mToJid = recipient;
		mStanzaId = stanzaId;
		mCommandId = commandId;
		mBundleCommand = command;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String suffix = mToJid.split("@")[1];
		// The recipient must contain '@'; the text after the first '@' decides between room and
		// one-to-one delivery.
		if (suffix.contains("conference")) {
			Timber.d("Multi User Chat message");
			try{
				EntityBareJid entityBareJid = JidCreate.entityBareFrom(mToJid);
				MultiUserChat chat = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection).getMultiUserChat(entityBareJid);
				Message sendMessage = new Message(entityBareJid, Message.Type.groupchat);
				sendMessage.setBody(mMessageBody);
				//set message ID
				sendMessage.setStanzaId(mStanzaId);
				// In a room only a remote-delete command can be attached. It is added whenever
				// commandId is non-null, whatever the command argument says.
				if (mCommandId != null) {
					StandardExtensionElement.Builder rDelete = StandardExtensionElement.builder("command", "db:remote-delete");
					rDelete.addAttribute("msg-id", mCommandId);
					sendMessage.addExtension(rDelete.build());
				}
				// Room messages are sent without a delivery receipt request.
				chat.sendMessage(sendMessage);
			} catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			Timber.d("Private chat message");
			try{
				EntityBareJid entityBareJid = JidCreate.entityBareFrom(mToJid);
				Chat sendChat = ChatManager.getInstanceFor(XMPPConnection.mConnection).chatWith(entityBareJid);
				Message sendMessage = new Message(entityBareJid, Message.Type.chat);
				sendMessage.setBody(mMessageBody);
				//set message ID
				sendMessage.setStanzaId(mStanzaId);
				// Command messages never request delivery receipts; plain one-to-one messages
				// always do.
				if (mBundleCommand != null) {
					StandardExtensionElement.Builder builder;
					switch (mBundleCommand) {
						case "db:resend":
							//add resend command extra
							builder = StandardExtensionElement.builder("command", "db:resend");
							// The msg-id attribute carries commandId, the id of the message the
							// command refers to.
							builder.addAttribute("msg-id", mCommandId);
							sendMessage.addExtension(builder.build());
							break;
						case "db:remote-delete":
							// With a null commandId this branch attaches a db:resend element
							// instead, carrying the same null id as its msg-id.
							if (mCommandId != null) {
								builder = StandardExtensionElement.builder("command", "db:remote-delete");
								builder.addAttribute("msg-id", mCommandId);
								sendMessage.addExtension(builder.build());
							} else {
								builder = StandardExtensionElement.builder("command", "db:resend");
								builder.addAttribute("msg-id", mCommandId);
								sendMessage.addExtension(builder.build());
							}
							break;
						case "db:replace":
							builder = StandardExtensionElement.builder("command", "db:replace");
							builder.addAttribute("msg-id", mCommandId);
							sendMessage.addExtension(builder.build());
							break;
						// An unrecognised command attaches nothing and, being non-null, adds no
						// receipt request either.
						default:
							break;
					}
				} else {
					//No commands sent so we add the delivery receipts
					DeliveryReceiptRequest.addTo(sendMessage);
				}
				sendChat.send(sendMessage);
			} catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		return null;
	}
}
