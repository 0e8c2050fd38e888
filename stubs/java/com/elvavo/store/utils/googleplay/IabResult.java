// Stand-in for the Google Play in-app billing helper's result (can't be had: no billing library
// here): a billing response code and its message, as GoogleIabException carries it.
package com.elvavo.store.utils.googleplay;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
