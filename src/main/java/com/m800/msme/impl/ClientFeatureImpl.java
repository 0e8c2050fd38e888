/*
 * Supplies the native MSME layer with the device's IP address, its network state and whether the
 * app is in the foreground, each as an integer or a string. M800ClientImpl's constructor hands the
 * single instance from getInstance to the native client through setClientFeature. Network data
 * comes from M800NetWorkManager. The foreground check reads the context stored on the shared
 * M800ClientImpl, so the app is reported as background until that context has been set.
 */
package com.m800.msme.impl;

import android.app.ActivityManager;
import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.jni.MSMEClientFeature;

import java.util.List;

public class ClientFeatureImpl extends MSMEClientFeature {
	private static ClientFeatureImpl instance = null;

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls still get one
	 * instance.
	 */
	public synchronized static ClientFeatureImpl getInstance(){
		if(instance == null){
			instance = new ClientFeatureImpl();
		}
		return instance;
	}

	@Override
	public String getIPAddress() {
		String currentIP = M800NetWorkManager.getCurrentIpAddress();
		Log.d("M800ClientFeature", "getIPAddress - currentIP:"+ currentIP);
		return currentIP;
		
	}

	@Override
	public int getNetworkState() {
		int state = -1;
		M800NetWorkManager.NetworkState ns = M800NetWorkManager.getNetworkState();
		Log.d("M800ClientFeature", "getIPAddress - NetworkState:"+ ns);
		// Wifi and Ethernet both map to 1, Mobile maps to 2, and None and AirplaneMode map to 0;
		// any other state gives -1.
		switch(ns){
			case None:
				state = 0;
				break;
			case Mobile:
				state = 2;
				break;
			case Wifi:
				state = 1;
				break;
			case Ethernet:
				state = 1;
				break;
			case AirplaneMode:
				state = 0;
				break;
			default:
				state = -1;
		}
		Log.d("M800ClientFeature", "getIPAddress - getNetworkState - Exit:"+ state);
		return state;
		
	}

	@Override
	public int getAppState() {
		// The codes are 0 for foreground and 2 for background; no other value is returned.
		int appState = 0;
		int foreground = 0;
		int background = 2;

		if(this.isAppOnForeground()){
			Log.d("M800ClientFeature", "getAppState - Application state: Foreground");
			appState = foreground;
		}
		else {
			Log.d("M800ClientFeature", "getAppState - Application state: Background");
			appState = background;
		}

		return appState;
	}

	protected boolean isAppOnForeground() {
		// getSharedClient creates the wrapper if none exists yet; in that case no context has been
		// set, so this returns false.
		Context context = M800ClientImpl.getSharedClient().getContext();
		if (context == null) {
			Log.e("M800ClientFeature", "isAppOnForeground - No Context set to the MSME");
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		String packageName = context.getPackageName();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// The first process whose name matches the package, ignoring case, decides the
				// result; only FOREGROUND or VISIBLE importance counts as foreground, and no match
				// falls through to false.
				if (appProcess.processName.equalsIgnoreCase(packageName)) {
					switch (appProcess.importance) {
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
							return true;
						default:
							return false;
					}
				}
			}
		}
		else {
			Log.d("M800ClientFeature", "App " + packageName + " NOT running");
		}

		return false;
	}
}
