/*
 * Runs ProgressCodeVerificationController against an HttpServer in the same process on localhost.
 * Before each test the server is started on a free port, and ApiConstants.CORE_SERVICE_URL is
 * pointed at it. replies maps each path to its status and body, and paths records the requested
 * paths in order. The controller works off the test thread, so the callback stores its results and
 * releases latches that the test waits on. The server is stopped after each test.
 */
package com.m800.phoneverification.impl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.phoneverification.impl.SdkConfig;
import com.m800.phoneverification.impl.VerificationSession;
import com.m800.phoneverification.impl.connect.ApiConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SMS code flow against a verification server on localhost: core invoke, SMS invoke, code
 * confirmation and result; and a server error on the first request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressCodeVerificationControllerTest {
    private HttpServer server;
    private String base;
    /**
     * Path to {status, body}.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each latch is released once: codeSent when the code length is reported, finished when the
     * record arrives.
     */
    private final CountDownLatch codeSent = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Written on the controller's thread and read by the test thread after the latch await.
     */
    private volatile int codeLength;
    private volatile M800VerificationRecord record;

    /**
     * Only code-sent and finished are recorded; the rest report no roaming, no MO call delay, and
     * do nothing.
     */
    private final ControllerCallback callback = new ControllerCallback() {
        @Override
        public void onVerificationFinished(M800VerificationRecord r) {
            record = r;
            finished.countDown();
        }

        @Override
        public void onVerificationCodeSent(int length) {
            codeLength = length;
            codeSent.countDown();
        }

        @Override
        public void onVerificationCodeRejected() {
        }

        @Override
        public void setCodeRequested(boolean requested) {
        }

        @Override
        public boolean isRoaming() {
            return false;
        }

        @Override
        public void setMoCallStarted(boolean started) {
        }

        @Override
        public long getMoCallDelay() {
            return 0;
        }

        @Override
        public void onMtCoreInvoked() {
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            // A path with no configured reply gets 404 with the body "no such path".
            String[] reply = replies.getOrDefault(path, new String[]{"404", "no such path"});
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // The body's exact byte length is sent as the content length, and the stream is closed
            // after writing.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // A static field, so every controller created afterwards in this class loader uses the
        // local server.
        ApiConstants.CORE_SERVICE_URL = base;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ProgressCodeVerificationController controller(VerificationSession session) {
        SdkConfig config = new SdkConfig();
        config.setSdkVersion("1.0.0");
        config.setDeviceId("device-1");
        config.setLanguage("en");
        return new ProgressCodeVerificationController(session, config, callback);
    }

    @Test
    public void codeSentConfirmedAndVerified() throws Exception {
        // The core invoke reply gives serviceUrl as base + "/svc", so the SMS invoke and confirm
        // requests go under /svc. The result request goes back to the core path.
        replies.put("/core/invoke", new String[]{"200", "{\"requestId\":\"r1\",\"authorizationToken\":\"tok\",\"serviceUrl\":\"" + base + "/svc\"}"});
        replies.put("/svc/sms/invoke", new String[]{"200", "{\"result\":true,\"codeLength\":4}"});
        replies.put("/svc/sms/confirm", new String[]{"200", "{\"result\":true}"});
        replies.put("/core/result", new String[]{"200", "{\"result\":true}"});
        VerificationSession session = new VerificationSession(M800FlowMode.SMS, "r1", "pkg", "HK", "852", "51234567", 0, null);
        ProgressCodeVerificationController controller = controller(session);

        controller.start();
        assertTrue(codeSent.await(10, TimeUnit.SECONDS));
        // The length 4 comes from codeLength in the SMS invoke reply.
        assertEquals(4, codeLength);
        // The code is entered only after the code-sent callback. Any value works, because the
        // confirm reply is always true.
        controller.onCodeInput("1234");
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        assertTrue(record.isSuccess());
        assertEquals("r1", record.getRequestId());
        assertEquals(M800FlowMode.SMS, record.getM800FlowMode());
        // Exactly these four requests, in this order, with none repeated.
        assertEquals(Arrays.asList("/core/invoke", "/svc/sms/invoke", "/svc/sms/confirm", "/core/result"), paths);
    }

    @Test
    public void serverErrorEndsTheVerification() throws Exception {
        // Only the first request is configured, and it fails with 500; its body is expected back
        // as the failure reason.
        replies.put("/core/invoke", new String[]{"500", "service down"});
        VerificationSession session = new VerificationSession(M800FlowMode.SMS, "r2", "pkg", "HK", "852", "51234567", 0, null);
        ProgressCodeVerificationController controller = controller(session);

        controller.start();
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        assertFalse(record.isSuccess());
        assertEquals("service down", record.getFailureReason());
        // The count is still 1, so no code-sent callback came before the failure.
        assertEquals(1, codeSent.getCount());
    }
}
