// Stand-in for HMS Push Kit's HmsMessageService (Huawei HMS is not served). Without HMS Core nothing
// delivers tokens or messages, so these callbacks are only called by the app's own code.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onSendError(String msgId, Exception e) {
    }

    public void onTokenError(Exception e) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
