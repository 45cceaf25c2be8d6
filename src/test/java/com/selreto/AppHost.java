package com.selreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The platform's part when the app runs under Robolectric (its host here), shared by the job tests
 * and the start command. Robolectric only records what the app asks of the platform; this class
 * carries it out: it runs the services the app starts and destroys those it stops (or that stop
 * themselves), opens the activities the app starts (pausing and stopping the one covered,
 * destroying the finished ones and resuming the one uncovered) and shows their windows, and runs
 * the main looper with its clock in step with real time while the app's background work
 * (AsyncTasks, its own threads) runs.
 * All calls come from the test's (main) thread.
 */
public class AppHost {
    private static final long STEP_MS = 20;

    private final Application mApp = RuntimeEnvironment.getApplication();
    // The app's task, bottom first.
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> mStopped = new HashSet<>();
    // Running services by class name.
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    // Robolectric runs the tests of a class in one JVM, where the app's process-wide singletons
    // (FirebaseApp, WorkManager) stay: its process starts once.
    private static boolean sProcessStarted;

    /**
     * The app's process starts: the platform creates the manifest's content providers (Firebase's
     * init among them), which Robolectric leaves until their first use.
     */
    public AppHost() {
        if (sProcessStarted) {
            return;
        }
        sProcessStarted = true;
        try {
            ProviderInfo[] providers = mApp.getPackageManager()
                    .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                mApp.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens cls with intent (null: a plain intent for cls) on top of the app's task. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent != null ? intent : new Intent(mApp, cls));
    }

    /**
     * Waits up to seconds for the app to start an activity and opens it: the started activity, or
     * null when none was started in time.
     */
    public Activity follow(int seconds) {
        if (!waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, seconds)) {
            return null;
        }
        // A service the app stopped before starting the activity is gone when the activity starts.
        destroyStoppedServices();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        if (intent.getComponent() == null) {
            throw new IllegalStateException("The app started an activity of another app: " + intent);
        }
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services the app started since the last call and destroys those it stopped. */
    public void runStartedServices() {
        destroyStoppedServices();
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    private void destroyStoppedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        mServices.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                return false;
            }
            service.destroy();
            return true;
        });
    }

    /**
     * Runs the app (its services, main looper and activities) until condition holds: true, or false
     * after seconds of real time.
     */
    public boolean waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What the screen shows: its class and title, then the text (or hint, and any error) of each
     * visible text view, named by its id, then those of a dialog showing over it.
     */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"\n");
        if (activity.isFinishing()) {
            return text.append("   (finished)\n").toString();
        }
        addTexts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("   -- dialog --\n");
            addTexts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void addTexts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "(" + textView.getHint() + ")" : "";
            if (textView.getError() != null) {
                shown += " [error: " + textView.getError() + "]";
            }
            if (!shown.isEmpty()) {
                text.append("   ");
                if (view.getId() != View.NO_ID) {
                    try {
                        text.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
                    } catch (Resources.NotFoundException e) {
                        // a generated id
                    }
                }
                text.append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), text);
            }
        }
    }

    // As the platform starts an activity: the covered one pauses, the new one is created and, unless
    // it finished in onCreate, started and resumed, then the covered one stops.
    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> covered = top();
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            showWindow(controller.get(), true);
        }
        mActivities.add(controller);
        if (covered != null) {
            showWindow(covered.get(), false);
            covered.stop();
            mStopped.add(covered);
        }
        settle();
        return controller.get();
    }

    // Destroys the finished activities; the one then on top, if it was stopped, comes back.
    private void settle() {
        mActivities.removeIf(activity -> {
            if (!activity.get().isFinishing()) {
                return false;
            }
            activity.close();
            mStopped.remove(activity);
            return true;
        });
        ActivityController<? extends Activity> top = top();
        if (top != null && mStopped.remove(top)) {
            top.restart().resume().topActivityResumed(true);
            showWindow(top.get(), true);
        }
    }

    // The window manager's part, which Robolectric leaves out: an activity's window is visible
    // while it is on screen (views that run only then, such as a Chronometer, depend on it).
    private static void showWindow(Activity activity, boolean visible) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, visible));
        }
    }

    private ActivityController<? extends Activity> top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }
}
