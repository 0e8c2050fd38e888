/*
 * Wraps a native MSMEClient behind the M800Client interface and keeps at most one wrapper, stored
 * in a static map under a fixed key. createWithContext and getSharedClient both go through
 * getOrCreateClient. Only the first call there builds the wrapper, attaches ClientFeatureImpl in
 * the constructor and registers ClientEventDispatcher as the native delegate, so app delegates
 * added later are routed through that dispatcher. Most methods check for a null native client and
 * return a fallback (Stopped, null, empty string, -1 or false) instead of calling through. Push
 * bundles are flattened into a StringMap with extra short keys before the native layer sees them.
 */
package com.m800.msme.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientState;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class M800ClientImpl implements M800Client {
	private final MSMEClient client;
	/**
	 * Only the key "MSMEClient-Singleton" is ever used, so the map holds zero or one wrapper.
	 */
	private static Map<String, M800ClientImpl> clients = new HashMap<String, M800ClientImpl>();
	/**
	 * This is set by createWithContext and read by ClientFeatureImpl.isAppOnForeground; it stays
	 * null until createWithContext has run.
	 */
	private Context context;

	private void setContext(@Nonnull Context context){
		this.context = context;
	}

	@Nullable
	public Context getContext(){
		return this.context;
	}

	@Nonnull
	protected static M800ClientImpl createWithContext(@Nonnull Context context) {
		MSMEClient msmeClient;
		msmeClient = MSMEClient.createClient();
		// Once a wrapper exists, getOrCreateClient ignores this native client and returns the
		// stored wrapper, but the context is still replaced on every call.
		M800ClientImpl campClient = getOrCreateClient(msmeClient);
		// Register the Android Application Context
		campClient.setContext(context);
		return campClient;
	}
	
	@Nonnull
	protected static M800ClientImpl getSharedClient() {
		// This returns the stored wrapper; the freshly obtained native client is wrapped only when
		// none exists, and then the wrapper has no context.
		return getOrCreateClient(MSMEClient.createClient());
	}

	
	@Nonnull
	protected static M800ClientImpl getOrCreateClient(MSMEClient MSMEClient){
		M800ClientImpl m800Client = clients.get("MSMEClient-Singleton");
		// Delegate registration happens only on this branch, so the dispatcher is attached to the
		// native client once rather than on every lookup.
		if(m800Client == null){
			m800Client = new M800ClientImpl(MSMEClient);
			// Add a dispatcher
			ClientEventDispatcher clientEventDispatcher = ClientEventDispatcher.getInstance();
			MSMEClient.addClientDelegate(clientEventDispatcher);
			clients.put("MSMEClient-Singleton", m800Client);
		}
		return m800Client;
	}
	
	public M800ClientImpl(MSMEClient client) {
		this.client = client;
		Log.d("M800Client", "Create client with c++ object:"+client);
		// getMediaEngineName returns an empty string for a null client, so this log line is safe
		// even without a native object.
		Log.d("M800Client", "Using media engine:"+ getMediaEngineName());
		// Add extra resources to C++
		if(this.client != null){
			ClientFeatureImpl clientFeature = ClientFeatureImpl.getInstance();
			this.client.setClientFeature(clientFeature);
		}
	}
	
	@Nonnull
	@Override
	public M800ClientState getState() {
		if(client == null) {
			Log.e("M800Client", "getState()-Exit(), NO JNI CLIENT");
			return M800ClientState.Stopped;
		}
		M800ClientState state = M800ClientState.Stopped;
		MSMEClientState MSMEClientState = client.clientState();
		// Native states are compared by their swig integer values; Finialized maps to Stopped, and
		// an unrecognised value is logged and also yields Stopped.
		int usState = MSMEClientState.swigValue();
		if(usState == MSMEClientState.Finialized.swigValue()) {
			state = M800ClientState.Stopped;
		} else if (usState == MSMEClientState.Initializing.swigValue()) {
			state = M800ClientState.Initializing;
		} else if (usState == MSMEClientState.Initialized.swigValue()) {
			state = M800ClientState.Initialized;
		} else if (usState == MSMEClientState.Configurating.swigValue()) {
			state = M800ClientState.Configurating;
		} else if (usState == MSMEClientState.Ready.swigValue()) {
			state = M800ClientState.Ready;
		} else if (usState == MSMEClientState.Registered.swigValue()) {
			state = M800ClientState.Registered;
		} else {
			Log.e("M800Client", "NOT APPLICABLE");
		}
		return state;
	}
	
	@Override
	public void start(M800ClientConfiguration config) {
		if(client == null) {
			Log.e("M800Client", "start()-Exit(), NO JNI CLIENT");
			return;
		}
		// config must be an M800ClientConfigurationImpl, as returned by
		// M800ClientFactory.createConfiguration; any other implementation throws
		// ClassCastException. ICE is switched on in the native config whatever the caller set.
		MSMEClientConfiguration jniConfig = ((M800ClientConfigurationImpl)config).getNativeConfig();
		jniConfig.setEnabledICE(true);
		client.start(jniConfig);
	}

	@Override
	public void stop(boolean async) {
		if(client == null) {
			Log.e("M800Client", "stop()-Exit(), NO JNI CLIENT");
			return;
		}
		client.stop(async);
	}

	@Override
	public void connect() {
		if(client == null) {
			Log.e("M800Client", "connect()-Exit(), NO JNI CLIENT");
			return;
		}
		client.connect();
	}

	@Nullable
	@Override
	public M800ClientConfiguration getCurrentConfiguration() {
		if(client == null) {
			Log.e("M800Client", "getCurrentConfiguration()-Exit(), NO JNI CLIENT");
			return null;
		}
		M800ClientConfigurationImpl config = null;
		// A new wrapper is built around the native configuration on every call.
		MSMEClientConfiguration jniConfig = client.configuration();
		if(jniConfig != null){
			config = new M800ClientConfigurationImpl(jniConfig);
		}
		return config;
		
	}


	@Override
	public void addClientDelegate(M800ClientDelegate delegate) {
		Log.d("M800Client", "addClientDelegate:"+delegate);
		ClientEventDispatcher clientEventDispatcher = ClientEventDispatcher.getInstance();
		clientEventDispatcher.addClientDelegate(delegate);
	}

	@Override
	public void removeClientDelegate(M800ClientDelegate delegate) {
		Log.d("M800Client", "removeClientDelegate"+delegate);
		ClientEventDispatcher clientEventDispatcher = ClientEventDispatcher.getInstance();
		clientEventDispatcher.removeClientDelegate(delegate);
	}

	@Nullable
	@Override
	public M800OutgoingCall createCall(
			String serviceType,
			String peerDisplayName, 
			String remoteUri,
			Map<String, String> callParameters,
			String contentType)
	{
		// Parameters are copied before the client check, so a null client still walks the map and
		// then returns null; null callParameters give an empty map.
		StringMap stringMap = new StringMap();
		if(callParameters != null){
			for(String key : callParameters.keySet()){
				stringMap.set(key, callParameters.get(key));
				Log.d("M800Client", "CreateCall key:"+key+" value:"+callParameters.get(key));
			}
		}
		M800CallImpl m800CallImpl = null;
		if(client == null) {
			Log.e("M800Client", "createCall()-Exit(), NO JNI CLIENT");
		} else {
			// Without a remote URI the display name is sent empty
			if(TextUtils.isEmpty(remoteUri) || peerDisplayName == null) {
				peerDisplayName = "";
			}
			// peerDisplayName can't be null here, because a null name was replaced by an empty
			// string just above; a null native call gives a null result.
			MSMECall call = client.createCall(serviceType,peerDisplayName, remoteUri, stringMap, contentType, false);
			if(call == null) {
				m800CallImpl = null;
			}else {
				m800CallImpl = M800CallImpl.getCall(call);
			}
		}
		return m800CallImpl;
	}

	@Nullable
	@Override
	public M800Call getCall(String callId) {
		// A null or empty id returns null without asking the native client.
		if(callId == null || callId.isEmpty()){
			return null;
		}
		MSMECall call = client.getCall(callId);
		return call == null ? null : M800CallImpl.getCall(call);
	}


	@Nullable
	@Override
	public M800Call getCurrentCall() {
		// This passes a null native call to M800CallImpl.getCall, so the result depends entirely
		// on how that method handles a null argument.
		return M800CallImpl.getCall(null);
	}

	@Nullable
	@Override
	public M800IncomingCall catchRemoteNotification(Bundle pushInfo) {
		Log.d("M800Client", "catchRemoteNotification()");
		if(pushInfo == null) {
			Log.e("M800Client", "catchRemoteNotification()-Exit(-1) push info is null.");
			return null;
		}
		if(client == null) {
			Log.e("M800Client", "catchRemoteNotification()-Exit(-2), NO JNI CLIENT");
			return null;
		}

		// Only bundles that M800CallNotification classifies as missed-call or incoming-call
		// notifications go on; anything else returns null.
		if(!M800CallNotification.isMissedCallNotification(pushInfo)
				&& !M800CallNotification.isIncomingCallNotification(pushInfo)){
			Log.e("M800Client", "catchRemoteNotification()-Exit(-3), Neither incoming call nor missed call notification");
			return null;
		}

		Log.d("M800Client", "catchRemoteNotification()-pushInfo:"+pushInfo);
		// Every bundle entry is copied first. Then "t", "f" and "c" are added from the type ("t" or
		// "type"), caller and callId. callId is copied only when caller is present.
		StringMap stringPushInfo = MSMEConversions.toStringMap(pushInfo);
		String pushType = M800CallNotification.getType(pushInfo);
		stringPushInfo.set("t", pushType);
		// For example, caller "1001" and callId "c7" add f=1001 and c=c7 alongside the copied
		// originals, which keep their own keys.
		if(pushInfo.containsKey("caller")){
			String from = pushInfo.getString("caller");
			stringPushInfo.set("f", from);
			String callId = pushInfo.getString("callId");
			stringPushInfo.set("c", callId);
		}
		// Native exceptions are caught and logged, so callers get null alike for a caught
		// exception, a failure or no matching call.
		try{
			MSMECall call = client.catchRemoteNotification(stringPushInfo);
			if(call != null){
				M800CallImpl m800CallImpl = M800CallImpl.getCall(call);
				Log.d("M800Client", "catchRemoteNotification()-Exit(0)");
				return m800CallImpl;
			}
		}catch (Exception e){
			Log.e("M800Client","CatchRemoteNotification() throw a exception:",e);
		}

		return null;
	}

	@Override
	public void rejectCallSinceBusyWithRemoteNotification(Bundle pushInfo) {
		Log.d("M800Client", "rejectCallSinceBusyWithRemoteNotification()");
		if(pushInfo == null) {
			Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit() push info is null.");
			return;
		}

		if(client == null) {
			Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit(), NO JNI CLIENT");
			return ;
		}
		Log.d("M800Client", "rejectCallSinceBusyWithRemoteNotification()-pushInfo:"+pushInfo);
		// This is the same flattening as in catchRemoteNotification but without the
		// incoming/missed type check, so any non-null bundle is forwarded.
		StringMap stringPushInfo = MSMEConversions.toStringMap(pushInfo);
		String pushType = M800CallNotification.getType(pushInfo);
		stringPushInfo.set("t", pushType);
		if(pushInfo.containsKey("caller")){
			String from = pushInfo.getString("caller");
			stringPushInfo.set("f", from);
			String callId = pushInfo.getString("callId");
			stringPushInfo.set("c", callId);
		}
		// Failures are only logged; the caller receives no signal.
		try{
			client.rejectCallSinceBusyWithRemoteNotification(stringPushInfo);
		}catch (Exception e){
			Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification() throw a exception:",e);
		}
	}

	@Nonnull
	@Override
	public String getMediaEngineName() {
		if(client == null) {
			Log.e("M800Client", "getMediaEngineName()-Exit(), NO JNI CLIENT");
			return "";
		}
		return client.getMediaEngineName();
	}

	@Nonnull
	@Override
	public M800Audio getAudioManager() {
		// This returns the audio singleton whether or not a native client exists.
		return MSMEAudioImpl.getInstance();
	}

	@Override
	public void notifyNetworkChange() {
		if(client == null) {
			Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
			return ;
		}
		client.notifyNetworkChange();
	}

	@Override
	public int getNumOfCalls() {
		if(client == null) {
			Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
			// -1 means there is no native client, which keeps it apart from a real count of 0.
			return -1;
		}
		return client.getNumOfCalls();
	}

	@Override
	public boolean hasCallActiveExcept() {
		if(client == null) {
			Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
			return false;
		}
		// if no call then does not count
		if(client.getNumOfCalls()<= 0){
			return false;
		}
		return true;
	}

	@Override
	public boolean hasCallActiveExcept(String exceptCallId) {
		if(client == null) {
			Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
			return false;
		}
		return client.hasCallActiveExcept(exceptCallId);
	}

	@Override
	public void selectVideoCamera(MSMEVideoCameraSelection cameraSelection) {
		if(client == null) {
			Log.e("M800Client", "selectVideoCamera()-Exit(), NO JNI CLIENT");
			return ;
		}
		client.selectVideoCamera(cameraSelection);
	}

	@Override
	public long SendOod(String msg, long len) {
		if(client == null) {
			Log.e("M800Client", "SendOod()-Exit(), NO JNI CLIENT");
			// -1 means there is no native client; otherwise the native return value is passed
			// through unchanged.
			return -1;
		}
		return client.SendOod(msg,len);
	}
}
