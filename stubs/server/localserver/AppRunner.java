// Runs the app from its launcher under Robolectric as Android would, for the start command and the
// tests of the jobs: starts the local servers, opens the activities the app starts on top of one
// task (pausing, stopping and finishing the ones below as Android does), lets each screen's requests
// to the local servers answer, and reads the texts a screen shows.
package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.account.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Keeps the task as a list of Robolectric controllers and drives it: open moves the lifecycles as
 * a new activity starts, follow repeats settle, the pending services and the recorded starts until
 * the top stays put, and settle steps the main looper with the real clock while it counts the
 * in-flight Volley requests through the queue's private field.
 */
public final class AppRunner {

    /** The longest a screen is given for its requests (ms); -Dsettle=MS. */
    private static final long SETTLE_MS = Long.getLong("settle", 5000);

    /** The task's activities, bottom first; only the last one is resumed. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    /** The request codes of the screens started for a result, which goes to the screen below when they finish. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    public AppRunner() {
        LocalServers.ensureStarted();
    }

    /** Opens the manifest's launcher activity and what it starts; returns the screen reached. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher activity", launch);
        return follow(open(launch));
    }

    /** From the launcher (or the login screen it reached), logs in with an account the server holds. */
    public MainActivity login(String phone, String password) throws Exception {
        Activity screen = task.isEmpty() ? launch() : top();
        assertEquals("the launcher did not reach the login screen", LoginActivity.class, screen.getClass());
        type(R.id.login_phone, phone);
        type(R.id.login_password, password);
        screen = click(R.id.login);
        assertEquals("login did not reach the main screen", MainActivity.class, screen.getClass());
        return (MainActivity) screen;
    }

    /** The resumed screen. */
    public Activity top() {
        return task.get(task.size() - 1).get();
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    public View view(int id) {
        View view = top().findViewById(id);
        assertNotNull("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                + " on " + top().getClass().getSimpleName(), view);
        return view;
    }

    /** Clicks a view of the resumed screen; returns the screen it leads to. */
    public Activity click(int id) throws Exception {
        view(id).performClick();
        return follow(top());
    }

    /** Presses back on the resumed screen; returns the screen below when it finishes. */
    public Activity back() throws Exception {
        top().onBackPressed();
        return follow(top());
    }

    /**
     * Lets the screen run until its requests have answered, then opens what it started, until
     * nothing more starts. Returns the top screen.
     */
    public Activity follow(Activity top) throws Exception {
        // At most 20 starts or finishes are followed per call, a cap Android does not have.
        for (int step = 0; step < 20; step++) {
            settle();
            runStartedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The same start as recorded with its request code (-1 when no result is asked for).
                ShadowActivity.IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                Activity below = top();
                top = open(next);
                if (top != below && started != null && started.requestCode >= 0) {
                    requestCodes.put(top, started.requestCode);
                }
                continue;
            }
            ActivityController<? extends Activity> last = task.get(task.size() - 1);
            // A lone finishing screen stays in the task and is not destroyed here, where Android
            // would destroy it.
            if (!last.get().isFinishing() || task.size() == 1) {
                break;
            }
            // A screen that finished on its own: the one below comes back.
            last.pause().stop().destroy();
            task.remove(task.size() - 1);
            ActivityController<? extends Activity> below = task.get(task.size() - 1).restart();
            Integer requestCode = requestCodes.remove(last.get());
            if (requestCode != null) {
                shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(last.get()).getResultCode(),
                        shadowOf(last.get()).getResultIntent());
            }
            top = below.resume().get();
        }
        return top;
    }

    /**
     * Starts the activity of the intent on top of the task as Android would: the top one pauses,
     * the new one comes up, and the old ones stop, or go when they finished or the intent clears
     * the task (NEW_TASK|CLEAR_TASK) or the way down to an instance of the same class (CLEAR_TOP).
     */
    public Activity open(Intent intent) throws Exception {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Another app's activity is only logged here and the current top is kept, where Android
        // would start it.
        if (resolved == null || !resolved.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // Another app's screen (a browser, the dialer...): not run here.
            System.out.println("start outside the app: " + intent);
            return top();
        }
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        System.out.println("start " + type.getName());
        int cut = task.size();
        // CLEAR_TASK alone clears the task here, while Android acts on it only together with
        // NEW_TASK.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            cut = 0;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < task.size(); i++) {
                if (task.get(i).get().getClass() == type) {
                    cut = i;
                }
            }
        }
        List<ActivityController<? extends Activity>> below = new ArrayList<>(task);
        int last = below.size() - 1;
        if (last >= 0) {
            below.get(last).pause();
        }
        // The stopped ones that go are destroyed before the new one comes up; the paused top one
        // stops (and goes) after it, as Android does.
        task.clear();
        for (int i = 0; i < last; i++) {
            ActivityController<? extends Activity> old = below.get(i);
            if (i >= cut || old.get().isFinishing()) {
                old.destroy();
            } else {
                task.add(old);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (last >= 0) {
            ActivityController<? extends Activity> old = below.get(last);
            old.stop();
            if (last >= cut || old.get().isFinishing()) {
                old.destroy();
            } else {
                task.add(old);
            }
        }
        task.add(controller);
        return controller.get();
    }

    /**
     * Runs the services the app started, as Android would: an IntentService does its work and
     * stops, any other service is created and started.
     */
    private static void runStartedServices() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            System.out.println("start service " + type.getName());
            if (IntentService.class.isAssignableFrom(type)) {
                // The work runs at once on the calling thread, where Android runs it on the
                // service's worker thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent().destroy();
            } else {
                // Each start builds a new instance that is never stopped or destroyed, and it
                // always gets flags 0 and start id 1, where Android reuses a running service and
                // gives each start a rising id.
                Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the app run (as settle does) until the condition holds, at most ms; returns whether it does. */
    public static boolean await(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
            runStartedServices();
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Runs what is due on the main looper, moving its clock on with the real one, until no request
     * of the app's queue is in flight (at least 100 ms, at most SETTLE_MS).
     */
    public static void settle() throws Exception {
        long start = System.currentTimeMillis();
        long end = start + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (System.currentTimeMillis() - start >= 100 && requestsInFlight() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private static int requestsInFlight() throws Exception {
        AppController app = AppController.getInstance();
        if (app == null) {
            return 0;
        }
        RequestQueue queue = app.getRequestQueue();
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Collection<?> requests = (Collection<?>) current.get(queue);
        synchronized (requests) {
            return requests.size();
        }
    }

    /** The texts of the views a screen shows, in layout order; fields as [text] or [hint]. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        visibleTexts(view, out);
        return out;
    }

    public List<String> texts() {
        return texts(top().getWindow().getDecorView());
    }

    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText() == null ? "" : textView.getText().toString().trim();
            if (view instanceof EditText) {
                CharSequence hint = textView.getHint();
                if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    text = text.replaceAll(".", "*");
                }
                out.add("[" + (text.isEmpty() && hint != null ? hint : text) + "]");
            } else if (!text.isEmpty()) {
                out.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }
}
