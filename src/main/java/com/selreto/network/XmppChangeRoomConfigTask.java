/*
 * Changes one field of a multi-user chat room's configuration. It fetches the room's configuration
 * form from the server, fills in a single answer and submits the form back. It runs only while
 * MessagingService reports CONNECTED and otherwise does nothing. Any Smack error or interruption
 * during the exchange is printed, and the task ends without a result.
 */
package com.selreto.network;

import android.os.AsyncTask;

import com.selreto.XMPPConnection;
import com.selreto.services.MessagingService;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;

public class XmppChangeRoomConfigTask extends AsyncTask<Void, Void, Void> {

    private EntityBareJid mEntityBareJid;
    private MultiUserChatManager mMultiUserChatManager;
    private MultiUserChat mMultiUserChat;
    private String mVariable;
    private String mAnswer;

    public XmppChangeRoomConfigTask(String variableName, String answerValue, EntityBareJid entityBareJid) {
        this.mVariable = variableName;
        this.mAnswer = answerValue;
        this.mEntityBareJid = entityBareJid;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The state is checked once at the start and the task does not retry, so a change
        // requested while disconnected is dropped.
        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
            mMultiUserChatManager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);
            mMultiUserChat = mMultiUserChatManager.getMultiUserChat(mEntityBareJid);
            try {
                // Get the room's configuration form
                Form form = mMultiUserChat.getConfigurationForm();
                Form submitForm = form.createAnswerForm();
                // mVariable must name a field that exists in the room's form, and it receives the
                // single string value mAnswer.
                submitForm.setAnswer(mVariable, mAnswer);
                // Send the completed configuration form to the server
                mMultiUserChat.sendConfigurationForm(submitForm);
            } catch (SmackException.NoResponseException noResp) {
                noResp.printStackTrace();
            } catch (XMPPException.XMPPErrorException xmppErr) {
                xmppErr.printStackTrace();
            } catch (SmackException.NotConnectedException ne) {
                ne.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
