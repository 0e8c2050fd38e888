/*
 * Wraps the real application start in two steps. Before super.onCreate it takes over the
 * process-wide LocalBroadcastManager, and afterwards it blocks until the serial background
 * executor has drained. afterTest then undoes what would otherwise carry over into the next test's
 * application in the same JVM. beforeTest and prepareTest are empty because only the after hook is
 * needed.
 */
package com.calnetia.zhuoyi;

import android.content.BroadcastReceiver;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.M800SDK;
import com.squareup.picasso.Picasso;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's AppController for tests (Robolectric also picks it in place of the manifest's
 * AppController, by its "Test" prefix). It is the same application, except that onCreate returns
 * only once the SDK set-up it starts in the background is over, so that no test starts or ends
 * while that set-up is half done; and that after each test it forgets the Picasso singleton that
 * onCreate installs: a process starts the application once, a test JVM once per test, and Picasso
 * refuses a second singleton; and that it ends the SDK's connection after each test, as the end of
 * the process would.
 */
public class TestAppController extends AppController implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // Must run before super.onCreate, so receivers registered during the real start go to a
        // manager that already points at this application.
        adoptLocalBroadcasts();
        super.onCreate();
        // An empty task queued behind the set-up work already on AsyncTask's serial executor; that
        // executor runs one task at a time in order, so this one finishing means that work has
        // ended.
        FutureTask<Void> setUpOver = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(setUpOver);
        try {
            // A timeout or a failure becomes an IllegalStateException, failing the application's
            // start after at most 30 s.
            setUpOver.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the SDK set-up did not end", e);
        }
    }

    /**
     * A process has one local broadcast manager, made with its application, which it hands to
     * every receiver; this JVM keeps the first test's: it is handed this application, and the
     * receivers the last test's app registered go with that app (the SDK's stay, as the SDK does).
     */
    private void adoptLocalBroadcasts() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        try {
            // Private fields of the support library's manager, reached by name; if they are
            // absent, a ReflectiveOperationException is raised and rethrown below.
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            context.setAccessible(true);
            context.set(broadcasts, this);
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            // The keys are copied first, because unregisterReceiver removes entries from the map
            // being walked.
            for (Object receiver : new ArrayList<>(((Map<?, ?>) receivers.get(broadcasts)).keySet())) {
                // The trailing dot limits the match to the app's package and its subpackages: for
                // package a.b, a.b.x.R matches but a.bc.R does not.
                if (receiver.getClass().getName().startsWith(AppController.class.getPackage().getName() + ".")) {
                    broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The SDK's connection would end with the process: it is ended here, so that the next
        // test's application does not find the last test's user connected.
        if (M800SDK.isInitialized()) {
            M800SDK.getInstance().getManagement().disconnect();
        }
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // The static field is cleared by passing null as the target object.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
