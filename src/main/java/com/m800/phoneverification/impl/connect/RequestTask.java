/*
 * Wraps one HTTP exchange that runs on a shared daemon pool. send marks the task running and
 * queues execute, which opens the connection, writes the body if there is one, reads the reply and
 * then calls exactly one of the four abstract hooks. abort and abortManually run on other threads.
 * They set a volatile flag and close the connection published in the connection field, so a
 * blocked connect or read fails and the hook sees the flag.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.impl.CommonLog;

import org.apache.http.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLException;

/**
 * One request of VerificationConnector, sent on a worker thread: a JSON POST (with its MD5, date
 * and nonce as headers) or, without a body, a GET of the URL plus query. A 2xx reply goes to
 * onResult, any other status to onResultAbnormal, a failure to onTaskFailed (onSslException for
 * SSL). The task can be sent again after it ends. Aborting it closes the connection, and the
 * failure then carries the abort's flags.
 */
abstract class RequestTask {
    private static final String TAG = "MTMO RequestTask";

    /**
     * A thread is made only when none is idle and is reused afterwards; daemon threads let the
     * process end while a request is pending.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VerificationRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private final StringEntity body;
    private final String md5;
    /**
     * Not final, so that setNonceAndDate can give a later send of the same task new values.
     */
    private String nonce;
    private String httpDate;

    final ConnectCallback callback;
    /**
     * Set on the aborting thread and read by the worker and the subclass hooks, hence volatile.
     */
    volatile boolean isTimedOut = false;
    volatile boolean isMTIncomingCall = false;
    volatile boolean isAbortedManually = false;

    /**
     * True from send until execute has finished its exchange; the abort methods act only while it
     * is true.
     */
    private volatile boolean running = false;
    private volatile HttpURLConnection connection;

    RequestTask(String url, StringEntity body, String nonce, String json, String md5, String httpDate, ConnectCallback callback) {
        this.url = url;
        this.body = body;
        this.nonce = nonce;
        this.md5 = md5;
        this.httpDate = httpDate;
        this.callback = callback;
    }

    /**
     * queryParas is appended to url as is, so it must carry its own separator; with a null body
     * the request is a GET without Date or nonce headers.
     */
    RequestTask(String url, String queryParas, ConnectCallback callback) {
        this(url + queryParas, null, null, null, null, null, callback);
    }

    abstract void onResult(String strResult);

    abstract void onResultAbnormal(String strResult);

    abstract void onTaskFailed(String reason);

    abstract void onSslException(SSLException e);

    /**
     * These are plain fields, yet values written before send reach the worker, because handing a
     * task to an executor orders earlier writes before its run.
     */
    void setNonceAndDate(String nonce, String httpDate) {
        this.nonce = nonce;
        this.httpDate = httpDate;
    }

    /**
     * timeoutMs bounds both connecting and waiting for the reply.
     */
    void send(final long timeoutMs) {
        // Set before queueing, so an abort right after send still counts before the worker starts,
        // and execute's first check then fails the task.
        running = true;
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                execute((int) timeoutMs);
            }
        });
    }

    /**
     * Aborts a task still running because the verification timed out. Returns false if it had
     * already ended.
     */
    boolean abort(boolean isMTIncomingCall) {
        if (!running) {
            return false;
        }
        // Written before isTimedOut and the disconnect, so a hook that sees the failure also sees
        // this flag.
        this.isMTIncomingCall = isMTIncomingCall;
        isTimedOut = true;
        disconnect();
        return true;
    }

    /**
     * Aborts a task still running on the user's request. Returns false if it had already ended.
     */
    boolean abortManually() {
        if (!running) {
            return false;
        }
        isAbortedManually = true;
        disconnect();
        return true;
    }

    private void disconnect() {
        // A local copy, because execute may set the field to null at any moment; reading the field
        // twice could call disconnect on null.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void execute(int timeoutMs) {
        HttpURLConnection c = null;
        int status = 0;
        String text = null;
        IOException failure = null;
        try {
            // Catches an abort that came between send and the moment connection is set.
            if (isTimedOut || isAbortedManually) {
                throw new IOException("aborted");
            }
            c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (httpDate != null) {
                c.setRequestProperty("Date", httpDate);
            }
            if (nonce != null) {
                c.setRequestProperty("X-Nonce", nonce);
            }
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setRequestProperty("Content-MD5", md5);
                OutputStream out = c.getOutputStream();
                body.writeTo(out);
                out.close();
            }
            // Blocks until the reply's headers arrive; a disconnect from an abort makes this line,
            // or the body write, throw.
            status = c.getResponseCode();
            // A 404 or 500 reads the error stream and a 2xx or 3xx reads the input stream; either
            // way the body ends up in text.
            text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (IOException e) {
            failure = e;
        } finally {
            // Cleared first, so an abort from here on has no connection to close.
            connection = null;
            if (c != null) {
                c.disconnect();
            }
        }
        // Cleared before reporting, since a report may send the task again.
        running = false;
        if (failure instanceof SSLException) {
            onSslException((SSLException) failure);
        } else if (failure != null) {
            CommonLog.error(TAG, url + " failed: " + failure);
            onTaskFailed(failure.toString());
        } else if (status >= 200 && status < 300) {
            onResult(text);
        } else {
            // For example, a 503 with an empty body is reported as HTTP 503.
            onResultAbnormal(text.isEmpty() ? "HTTP " + status : text);
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, for instance when the reply has no body; that reads as
        // an empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the reply declares.
        return bytes.toString("UTF-8");
    }
}
