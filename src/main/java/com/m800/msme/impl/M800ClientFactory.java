package com.m800.msme.impl;

import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEAudio;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class M800ClientFactory {
	/**
	 * Set only by the first createClient call. Later contexts do not replace it.
	 */
	private static Context context = null;

	private static void setClientContext(@Nonnull Context context) {
		Log.d("M800ClientFactory", "setClientContext()");
		// The context is stored even when the engine is missing. A later createClient will then
		// skip MediaEngineLoader.init, because context is no longer null.
		M800ClientFactory.context = context;
		if (!MediaEngineLoader.isEngineAvailable()) {
			Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
			return;
		}
		MediaEngineLoader.init(context);
		Log.d("M800ClientFactory", "setClientContext-Exit()");
	}

	/**
	 * Get a Android application context
	 * @return {@link android.content.Context} current application's Android application Context or null if not set
     */
	@Nullable
	public static Context getContext(){
		return M800ClientFactory.context;
	}

	
	/**
	 * Create the M800 client. The client's instance is created only one time.
	 * 
	 * @param context Android application context
	 * @return client the MSME client instance. if failure it will return null 
	 */
	@Nullable
	public static M800Client createClient(
			@Nonnull Context context)
	{
		// Only the first call initializes the loader. Later calls still pass their own context to
		// the client and audio director below.
		if(M800ClientFactory.context == null){
			setClientContext(context);
		}

		// Returns null whenever the engine is not loaded, even after the context has been stored.
		if (!MediaEngineLoader.isEngineAvailable()) {
			Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
			return null;
		}

		M800ClientImpl jniClient = M800ClientImpl.createWithContext(context);
		M800AndroidAudioDirectorImpl androidAudioDirectorImpl = M800AndroidAudioDirectorImpl.getInstance();
		// The audio director is initialized only once. It is linked to native audio only if an
		// audio reference exists at that moment.
		if(!androidAudioDirectorImpl.isInitialized()){
			androidAudioDirectorImpl.initialize(context);
			MSMEAudio audio = MSMEAudio.getAudioRef();
			if(audio != null){
				audio.setAndriodAudioDirector(androidAudioDirectorImpl);
			}
		}
		return jniClient;
	}

	/**
	 * Return call's audio controller, or null if the call engine is not loaded.
	 * 
	 */
	@Nullable
	public static M800Audio getAudio()
	{
		// Like createConfiguration and createResource, this returns null while the engine is not
		// loaded.
		if (!MediaEngineLoader.isEngineAvailable()) {
			Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
			return null;
		}

		return MSMEAudioImpl.getInstance();
	}

	/**
	 * This function is used to create a M800ClientConfiguration for configuring M800Client.
	 * @return {@link M800ClientConfiguration} instance
     */
	@Nullable
	public static M800ClientConfiguration createConfiguration()
	{
		if (!MediaEngineLoader.isEngineAvailable()) {
			Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
			return null;
		}

		return new M800ClientConfigurationImpl();
	}

	/**
	 * Create a resource object for the {@link M800ClientConfiguration}
	 * @return Instance of Client's resource
     */
	@Nullable
	public static M800ClientConfiguration.M800ClientResource createResource()
	{
		if (!MediaEngineLoader.isEngineAvailable()) {
			Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
			return null;
		}

		return new M800ClientResourceImpl();
	}

	/**
	 * Check if M800 call engine is loaded
	 * @return <code>true</code> if engine is loaded, otherwise <code>false</code>.
	 */
	public static boolean isEngineLoaded()
	{
		return MediaEngineLoader.isEngineAvailable();
	}
}
