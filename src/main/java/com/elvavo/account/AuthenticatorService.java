/*
 * Runs the account authenticator for this app's account type. It builds an
 * ElvavoAccountAuthenticator in onCreate and returns that authenticator's binder to every client
 * that binds.
 */
package com.elvavo.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticatorService extends Service {
	private static final String TAG = AuthenticatorService.class.getSimpleName();
	private ElvavoAccountAuthenticator authenticator = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "SampleSyncAdapter Authentication Service started.");
		authenticator = new ElvavoAccountAuthenticator(this);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "SampleSyncAdapter Authentication Service stopped.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "getBinder() returning AccountAuthenticator binder for intent " + intent);
		// The authenticator field is only set in onCreate, so this relies on onCreate having run
		// first.
		return authenticator.getIBinder();
	}
}
