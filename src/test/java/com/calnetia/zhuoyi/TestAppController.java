package com.calnetia.zhuoyi;

import android.os.AsyncTask;

import com.squareup.picasso.Picasso;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's AppController for tests (Robolectric also picks it in place of the manifest's
 * AppController, by its "Test" prefix). It is the same application, except that onCreate returns
 * only once the SDK set-up it starts in the background is over, so that no test starts or ends
 * while that set-up is half done; and that after each test it forgets the Picasso singleton that
 * onCreate installs: a process starts the application once, a test JVM once per test, and Picasso
 * refuses a second singleton.
 */
public class TestAppController extends AppController implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FutureTask<Void> setUpOver = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(setUpOver);
        try {
            setUpOver.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the SDK set-up did not end", e);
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
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
