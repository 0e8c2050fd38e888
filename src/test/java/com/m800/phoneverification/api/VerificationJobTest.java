/*
 * Runs the four phone verification flows end to end after AppRunner logs in, with telephony state
 * shadowed and permissions granted. System.out is wrapped so the verification server's printed
 * lines land in serverLines, where serverLine reads codes and the caller. The SDK's callbacks put
 * events in progress, where next() waits for them. Each flow ends by checking its result record in
 * assertVerified. The original output stream is restored in finally.
 */
package com.m800.phoneverification.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.impl.controller.MobileTerminatedController;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * S10: phone verification from the running app against the verification server, in its four
 * flows, each for its own number: SMS and IVR with the code the server sends (the SMS code
 * typed wrong first, which the server rejects), MT with the server's call turned down as it
 * rings, MO with the call the phone places to the access number. The server's result decides.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationJobTest {

    /** What the verification server prints (the SMS and IVR codes, the MT caller). */
    private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
    /**
     * Events in order of arrival: the request id string when a code was sent, "rejected " plus the
     * id on rejection, and the record when a flow finishes. next() callers cast according to the
     * expected position.
     */
    private final BlockingQueue<Object> progress = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Callbacks may arrive on other threads; the blocking queue lets the test thread wait for
     * them.
     */
    private final M800VerificationProgressCallback callback = new M800VerificationProgressCallback() {
        @Override
        public Context getContextToMakeMOCall() {
            // The MO flow places its call from this context, which is why the test looks for the
            // dial intent among the app's started activities.
            return app;
        }

        @Override
        public void onVerificationCodeSent(String requestId, int codeLength) {
            progress.add(requestId);
        }

        @Override
        public void onVerificationCodeRejected(String requestId) {
            progress.add("rejected " + requestId);
        }

        @Override
        public void onVerificationFinished(M800VerificationRecord record) {
            progress.add(record);
        }
    };

    @Test
    public void numbersAreVerifiedInEachFlow() throws Exception {
        PrintStream out = System.out;
        // The wrapper autoflushes and still prints every line. Only println(String) is overridden,
        // so server lines printed through other print methods are not captured.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[servers] verification: ")) {
                    serverLines.add(line);
                }
                super.println(line);
            }
        });
        try {
            new AppRunner().login("13800138000", "123456");
            // A phone with a SIM on a mobile network; the permissions the app asks for are given.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(tm).setVoiceCapable(true);
            shadowOf(tm).setNetworkOperator("46000");
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            M800VerificationManager manager = M800VerificationManager.getInstance(app);
            // The manager is initialised once here, before any flow is started.
            manager.init("application-key-placeholder", "developer-key-placeholder", "app-secret", "dev-secret", "en", null);

            // Each start call returns null when accepted; the request id arrives later through
            // onVerificationCodeSent.
            assertNull(manager.startSMSVerification(app, "HK", "852", "51230001", callback));
            String requestId = (String) next();
            // The server prints the code for the full number, which is country code 852 followed
            // by the local number.
            String code = serverLine("SMS code (\\d+) for 85251230001");
            // The wrong code is always different from the real one: "1111" if the real code is
            // "0000", otherwise "0000". This makes the rejection certain.
            assertNull(manager.verifyWithCode(requestId, code.equals("0000") ? "1111" : "0000"));
            assertEquals("rejected " + requestId, next());
            // After a rejection, the same request id still accepts the correct code.
            assertNull(manager.verifyWithCode(requestId, code));
            assertVerified(M800FlowMode.SMS);

            assertNull(manager.startIVRVerification(app, "HK", "852", "51230002", callback));
            requestId = (String) next();
            assertNull(manager.verifyWithCode(requestId, serverLine("IVR code (\\d+) for 85251230002")));
            assertVerified(M800FlowMode.IVR);

            assertNull(manager.startMTVerification(app, "HK", "852", "51230003", callback));
            // The server prints the number it calls from. Ringing is simulated only once
            // awaitInvokeHandled sees that the SDK has handled the invoke reply.
            String caller = serverLine("MT call to 85251230003 from (\\S+)");
            awaitInvokeHandled();
            // Ringing from the server's number, then idle with no off-hook in between, stands for
            // the call being turned down while it rings.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, caller);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, caller);
            assertVerified(M800FlowMode.MobileTerminated);

            assertNull(manager.startMOVerification(app, "HK", "852", "51230004", callback));
            Intent call = null;
            // Starting MO places the call asynchronously, so the loop settles the app up to 100
            // times until the dial intent shows up.
            for (int i = 0; i < 100 && call == null; i++) {
                AppRunner.settle();
                call = shadowOf(app).getNextStartedActivity();
            }
            // The phone dials the access number as a tel: URI.
            assertEquals("tel:+85230018800", call.getDataString());
            // Off-hook then idle, with no number, stands for the placed call connecting and
            // ending.
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertVerified(M800FlowMode.MobileOriginated);
        } finally {
            // Restoring the stream even on failure keeps later tests from printing through the
            // wrapper.
            System.setOut(out);
        }
    }

    /**
     * Up to 300 rounds, each running the main looper and then waiting 100 ms, so about 30 s in
     * all. The idle is needed for callbacks posted to the main looper.
     */
    private Object next() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = progress.poll(100, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no progress");
    }

    private void assertVerified(M800FlowMode flow) throws Exception {
        M800VerificationRecord record = (M800VerificationRecord) next();
        assertEquals(flow, record.getM800FlowMode());
        // On failure the message shows the record's failure reason and error.
        assertTrue(record.getFailureReason() + " " + record.getError(), record.isSuccess());
    }

    /** The server calls once it has answered the invoke; the phone rings once the SDK has handled that answer. */
    private static void awaitInvokeHandled() throws Exception {
        // getBoolean(null) reads the field as a static. The loop polls it every 100 ms, for up to
        // about 30 s.
        Field handled = MobileTerminatedController.class.getDeclaredField("invokeSucceeded");
        handled.setAccessible(true);
        for (int i = 0; i < 300 && !handled.getBoolean(null); i++) {
            Thread.sleep(100);
        }
        assertTrue("the MT invoke's reply was not handled", handled.getBoolean(null));
    }

    private String serverLine(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        String line;
        // Lines that don't match are dropped from the queue. Each wait for a further line lasts up
        // to 10 s, and group 1 of the first match is returned.
        while ((line = serverLines.poll(10, TimeUnit.SECONDS)) != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new AssertionError("the server printed no " + regex);
    }

    private void phoneState(String state, String number) {
        // EXTRA_INCOMING_NUMBER is null in the MO steps. The looper is run so receivers have
        // handled the broadcast before the method returns.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
