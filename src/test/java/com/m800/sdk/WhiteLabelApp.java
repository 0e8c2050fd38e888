/*
 * Application subclass that marks the install as white-label by writing the signup meta-data into
 * its own package info, then runs the parent's start-up.
 */
package com.m800.sdk;

import static org.robolectric.Shadows.shadowOf;

import com.calnetia.zhuoyi.TestAppController;

/**
 * The app as installed with the SDK's white-label user management (manifest meta-data
 * com.m800.signup.user = whitelabel), which alone creates the contact, find-user, rate and credit
 * managers: the meta-data is set before the application starts, so the SDK reads it when
 * AppController initialises it.
 */
public class WhiteLabelApp extends TestAppController {

    /**
     * Named by these tests' @Config(instrumentedPackages): a package of no class, so they get a sandbox
     * (class loader) of their own, and the SDK its own statics, as another install would.
     */
    public static final String SANDBOX = "com.m800.sdk.whitelabel";

    @Override
    public void onCreate() {
        // This must come before super.onCreate(), where the SDK reads the meta-data. The metaData
        // bundle of the shadowed package info is changed directly.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .applicationInfo.metaData.putString("com.m800.signup.user", "whitelabel");
        super.onCreate();
    }
}
