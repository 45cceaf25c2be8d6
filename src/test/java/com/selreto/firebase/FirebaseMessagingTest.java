/*
 * Feeds pushes straight into the app's messaging service under Robolectric and checks what each
 * one leaves behind. The manifest's content providers are started first, so Firebase and
 * WorkManager are initialised. The test then checks that the push action resolves to this service
 * and sends it a push carrying a SIP address while the screen is off, which must take a wake lock.
 * A chat push follows, which must store its sent time and sender, and both pushes must end up as a
 * single unique work item. A new token is passed in last and must reach the Linphone config, which
 * is why LinphonePreferences gets its context before onNewToken.
 */
package com.selreto.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    @Test
    public void pushesStartTheServicesWorkerAndNewTokenReachesPreferences() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The platform starts the manifest's providers (FirebaseInitProvider, WorkManagerInitializer) with the
        // app's process; Robolectric creates each one on its first use, so the test starts them here.
        ProviderInfo[] providers = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Acquiring a client is enough to make each provider be created; the client is closed
            // right away because only that side effect is needed.
            ctx.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // The default FirebaseApp is up once the app has started, so the catch blocks can report.
        FirebaseCrashlytics.getInstance().recordException(new Exception("offline"));

        // FirebaseInstanceIdReceiver hands a push to the service that resolves for MESSAGING_EVENT.
        ResolveInfo target = ctx.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName()), 0);
        // Asserting on the resolved class name catches another service claiming MESSAGING_EVENT,
        // which would then receive the pushes instead of the service tested below.
        assertEquals("com.selreto.firebase.FirebaseMessaging", target.serviceInfo.name);

        FirebaseMessaging service = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // With the screen not interactive, the push has to wake the device, so the assertion below
        // expects a wake lock to have been taken.
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Bundle call = new Bundle();
        call.putString("sip", "alice@localhost");
        // RemoteMessage reports google.sent_time as its sent time; the chat push below is sent 500
        // ms later, so the stored last push time shows which push was handled last.
        call.putLong("google.sent_time", 1700000000000L);
        service.onMessageReceived(new RemoteMessage(call));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        Bundle chat = new Bundle();
        chat.putString("jid", "room@conference.localhost");
        chat.putLong("google.sent_time", 1700000000500L);
        service.onMessageReceived(new RemoteMessage(chat));

        SharedPreferences prefs = ctx.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        // 1700000000500 is the chat push's time, not the call push's, so the later push overwrote
        // the earlier value.
        assertEquals(1700000000500L, prefs.getLong("LAST_PN_TIME", 0));
        assertEquals("room@conference.localhost", prefs.getString("newXmppMessageFromJid", null));
        // Both pushes share one unique work (KEEP).
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("FirebaseMessaging").get();
        assertEquals(1, work.size());
        // WorkManager tags a request with its worker's class name, which identifies the worker
        // here without running it.
        assertTrue(work.get(0).getTags().contains("com.selreto.helpers.StartServicesWorker"));

        LinphonePreferences.instance().setContext(ctx);
        service.onNewToken("local-token-1");
        // Idling the main looper runs whatever onNewToken posted there before the config is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("local-token-1",
                LinphonePreferences.instance().getConfig().getString("app", "push_notification_regid", null));
    }
}
