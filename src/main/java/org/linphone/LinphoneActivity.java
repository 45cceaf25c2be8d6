package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selreto.activities.DialerActivity;

/**
 * The legacy main screen. Nothing starts it; while one exists it can hand shared text on to the
 * chats in DialerActivity.
 */
public class LinphoneActivity extends Activity {
    private static LinphoneActivity sInstance;

    public static boolean isInstanciated() {
        return sInstance != null;
    }

    public static LinphoneActivity instance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** Opens the chats with the shared text, in the chat with sipUri when one is given. */
    public void displayChat(String sipUri, String message) {
        Intent intent = new Intent(this, DialerActivity.class);
        if (sipUri != null) {
            intent.putExtra("GoToChat", true);
            intent.putExtra("SipUri", sipUri);
        }
        intent.putExtra("msgShared", message);
        startActivity(intent);
    }
}
