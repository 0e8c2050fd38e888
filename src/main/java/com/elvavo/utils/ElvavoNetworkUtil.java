/*
 * Reports the device's connectivity through the context held by ElvavoDatabaseHelper.
 * getNetworkState maps the active network to a NetworkState and falls back to AirplaneMode or None
 * when no network is active, while isNetworkConnected only checks that an active network exists.
 * Each query reads the system state fresh on every call. When no context is set, each one logs an
 * error and returns its default of None or false.
 */
package com.elvavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabaseHelper;

import javax.annotation.Nonnull;

public class ElvavoNetworkUtil {
	private static final String TAG = ElvavoNetworkUtil.class.getSimpleName();

	public static enum NetworkState {
		None, Wifi, Mobile, Bluetooth, Ethernet, Others, AirplaneMode;

		/**
		 * Only a connected network gets a type, so a known but disconnected one stays None; WiMAX
		 * is reported as Wifi, and any type not listed becomes Others.
		 */
		public static NetworkState fromNetworkInfo(@Nonnull NetworkInfo networkInfo) {
			NetworkState state = NetworkState.None;
			if (networkInfo.isConnected()) {

				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					state = Mobile;
					break;

				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					state = Wifi;
					break;

				case ConnectivityManager.TYPE_BLUETOOTH:
					state = Bluetooth;
					break;

				case ConnectivityManager.TYPE_ETHERNET:
					state = Ethernet;
					break;

				default:
					state = Others;
				}
			}
			return state;
		}
	};

	private static NetworkState currentState = NetworkState.None;

	public static @Nonnull NetworkState getNetworkState() {
		NetworkState state = NetworkState.None;
		Context context = ElvavoDatabaseHelper.getContext();
		if (context == null) {
			ElvavoLog.error(TAG, "isWifiConnected - No Context set to the MSME");
		} else {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				// With no active network, the airplane-mode setting decides between AirplaneMode
				// and None.
				state = isAirplaneModeOn() ? NetworkState.AirplaneMode : NetworkState.None;
			} else {
				state = NetworkState.fromNetworkInfo(networkInfo);
			}
		}
		return state;
	}

	public static boolean isNetworkConnected() {
		boolean isNetworkConnected = false;
		Context context = ElvavoDatabaseHelper.getContext();
		if (context == null) {
			ElvavoLog.error(TAG, "isWifiConnected - No Context set to the MSME");
		} else {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			// Any active network counts here even if it is not yet connected, so this can be true
			// while getNetworkState returns None.
			isNetworkConnected = (networkInfo != null);
		}
		return isNetworkConnected;
	}

	@SuppressLint("InlinedApi")
	public static boolean isAirplaneModeOn() {
		boolean isAirplaneModeOn = false;
		Context context = ElvavoDatabaseHelper.getContext();
		if (context == null) {
			ElvavoLog.error(TAG, "isAirplaneModeOn - No Context set to the MSME");
		} else {
			// Any nonzero setting counts as on; when the setting is absent the default 0 gives
			// false.
			isAirplaneModeOn = Settings.System.getInt(context
					.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		return isAirplaneModeOn;
	}
}
