/*
 * Checks how the M800SDKImpl constructor reads its setup: the configuration set on M800SDK, any
 * gaps filled from the application's meta-data, and where it stores the signup server. setUp gives
 * each test an empty meta-data Bundle to fill. tearDown clears the static configuration and
 * restores the static production server fields, because both would otherwise carry over into the
 * next test.
 */
package com.m800.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M800SDKImplTest {

    private Application app;
    private Bundle metaData;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The test decides which com.m800.* meta-data the application has.
        metaData = new Bundle();
        // Attaching the Bundle through the shadow package manager is what lets the SDK find it
        // when it reads the application info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void tearDown() {
        M800SDK.setConfiguration(null);
        SDKManagementServer.Production.host = "signup.production.example";
        SDKManagementServer.Production.host_bk = "signup-bk.production.example";
        SDKManagementServer.Production.port = 443;
        SDKManagementServer.Production.tls = true;
    }

    /**
     * Every field is set, so a test can remove exactly the one item it checks.
     */
    private M800SDKConfiguration fullConfiguration() {
        M800SDKConfiguration configuration = M800SDK.newConfiguration();
        configuration.setAppliationContext(app);
        configuration.setApplicationKey("app-key");
        configuration.setApplicationIdentifier("com.calnetia.zhuoyi");
        configuration.setApplicationVersion("2.4.5");
        configuration.setDeveloperKey("dev-key");
        configuration.setCapabilities("caps");
        configuration.setCarrier("carrier.example");
        configuration.setCapabilitiesSignature("caps-signature");
        return configuration;
    }

    /**
     * The constructor must throw a RuntimeException whose message names the missing item. If it
     * returns normally, fail reports the accepted configuration.
     */
    private static void assertRefused(String missing) {
        try {
            new M800SDKImpl();
            fail("accepted a configuration without " + missing);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(missing));
        }
    }

    @Test
    public void configurationWithAMissingKeyIsRefused() {
        M800SDKConfiguration configuration = fullConfiguration();
        configuration.setApplicationKey(null);
        M800SDK.setConfiguration(configuration);
        assertRefused("Application key");

        // A value missing from the configuration is taken from the meta-data; the capabilities
        // signature can come from the configuration only.
        configuration = fullConfiguration();
        // The meta-data now supplies the application key, so the constructor gets past that check.
        // It then stops at the signature, which shows it took the key from the meta-data.
        configuration.setApplicationKey(null);
        configuration.setCapabilitiesSignature(null);
        metaData.putString("com.m800.application.key", "app-key");
        M800SDK.setConfiguration(configuration);
        assertRefused("Capabilities Signature");
    }

    @Test
    public void sdkUserModeStoresTheSignupServerItWasPointedAt() {
        // The production server fields now point at a local plain-TCP server, and "sdk" in the
        // meta-data selects SDK user mode. The constructor must copy these values into the
        // settings database, with the single port going to both the main and the backup entry.
        SDKManagementServer.Production.host = "127.0.0.1";
        SDKManagementServer.Production.host_bk = "127.0.0.1";
        SDKManagementServer.Production.port = 15222;
        SDKManagementServer.Production.tls = false;
        metaData.putString("com.m800.signup.user", "sdk");
        M800SDK.setConfiguration(fullConfiguration());

        M800SDKImpl sdk = new M800SDKImpl();

        assertTrue(sdk.getManagement() instanceof M800ManagementImpl);
        assertEquals("127.0.0.1", ElvavoDatabase.SdkSettings.signupServer.getString());
        assertEquals("127.0.0.1", ElvavoDatabase.SdkSettings.signupServerBk.getString());
        assertEquals(15222, ElvavoDatabase.SdkSettings.signupServerPort.getInt());
        assertEquals(15222, ElvavoDatabase.SdkSettings.signupServerPortBk.getInt());
        assertEquals(false, ElvavoDatabase.SdkSettings.signupServerTlsEnabled.getBoolean());
    }
}
