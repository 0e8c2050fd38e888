/*
 * Package-private pair of completion callbacks: success receives a map of results keyed by string,
 * and failure receives an M800Error.
 */
package com.m800.sdk.common;

import com.m800.sdk.M800Error;

import java.util.Map;

interface CompletionCallbacks {

    interface Callback {
        void onSuccess(Map<String, Object> params);

        void onError(M800Error error);
    }
}
