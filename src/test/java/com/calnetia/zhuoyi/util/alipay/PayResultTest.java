/*
 * Runs an Alipay top-up from AccountPaymentActivity against a local HTTP server that records the
 * order request and answers with an order string. The test points ApiUrlHelper at that server,
 * taps the Alipay option, then runs the main looper until a toast appears. The recorded body must
 * carry the payment type and the amount. Since no payment completes, the failure toast must show
 * and the screen must stay open.
 */
package com.calnetia.zhuoyi.util.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.TestAppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.AccountPaymentActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A top-up by Alipay, from the payment screen through the order request to the Alipay stand-in,
 * whose answer PayResult reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAppController.class)
public class PayResultTest {
    private HttpServer server;

    /**
     * Runs after each test to free the port, and needs the test to have created the server.
     */
    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void anAlipayTopUpTheUserDidNotPayStaysUnpaid() throws Exception {
        final AtomicReference<String> order = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back when the endpoints are
        // rebuilt.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/recharge", exchange -> {
            // Keeps the raw form-encoded body so the assertions can look for its fields.
            order.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"errorCode\":0,\"entity\":{\"alipayInfo\":\"order-1\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // The declared length must equal the byte count, or the response body is cut short or
            // left waiting.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Must run before the activity is built, so the recharge request goes to this server.
        ApiUrlHelper.updateAPIUrlHelper("http://localhost:" + server.getAddress().getPort() + "/api/");

        AccountPaymentActivity activity = Robolectric.buildActivity(AccountPaymentActivity.class,
                new Intent().putExtra("money", "10")).setup().get();
        activity.findViewById(R.id.alipay).performClick();
        // The order request and the payment answer finish off the main thread. The loop alternates
        // running queued main-thread work with short sleeps until the first toast or 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(order.get().contains("type=1"));
        assertTrue(order.get().contains("amount=10"));
        assertEquals(activity.getString(R.string.paying_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
