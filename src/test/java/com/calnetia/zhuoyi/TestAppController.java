package com.calnetia.zhuoyi;

import com.squareup.picasso.Picasso;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's AppController for tests (Robolectric also picks it in place of the manifest's
 * AppController, by its "Test" prefix): the same application, except that after each test it
 * forgets the Picasso singleton that onCreate installs. A process starts the application once; a
 * test JVM starts it for every test, and Picasso refuses a second singleton.
 */
public class TestAppController extends AppController implements TestLifecycleApplication {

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
