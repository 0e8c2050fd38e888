/*
 * Static shortcuts to the single Volley RequestQueue that AppController holds. Adding sets the tag
 * before queueing; cancelling matches by tag or removes everything.
 */
package com.calnetia.zhuoyi.util;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calnetia.zhuoyi.AppController;

/**
 * Adds requests to, and cancels them from, the one queue AppController keeps. Screens tag their
 * requests with their own TAG and cancel that tag when they go away.
 */
public class VolleyHelper {

    /**
     * An empty tag falls back to AppController.TAG.
     */
    public static <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag must be set before add because cancelAll(tag) matches on it; null and "" both
        // become AppController.TAG.
        req.setTag(TextUtils.isEmpty(tag) ? AppController.TAG : tag);
        AppController.getInstance().getRequestQueue().add(req);
    }

    public static void cancelPendingRequest(Object tag) {
        // Volley matches the tag by identity, so pass the same object given to addToRequestQueue.
        // A null tag makes Volley throw IllegalArgumentException.
        AppController.getInstance().getRequestQueue().cancelAll(tag);
    }

    /**
     * Cancels every request in the queue, whatever its tag.
     */
    public static void cancelAllPendingRequest() {
        AppController.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Accepting every request makes cancelAll ignore tags.
                return true;
            }
        });
    }
}
