package com.m800.msme.api;

import android.os.Bundle;

import com.m800.msme.jni.MSMEVideoCameraSelection;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entry point of the SDK. M800Client exposes the functionality of M800.
 */
public interface M800Client {

    /**
     * Reported by getState(). Initialized, Ready and Registered share names with
     * onClientInitialized, onClientReady and onClientRegistered on M800ClientDelegate.
     */
    enum M800ClientState {
        Stopped,Initializing,Configurating,Initialized, Ready, Registered
    }


    /**
     * Configure and connect to M800 cloud.
     *
     * @param configuration M800ClientConfiguration instance
     * @see M800Client#getCurrentConfiguration()
     * @see M800ClientDelegate#onClientRegistered(M800Client, Bundle)
     */
    void start(M800ClientConfiguration configuration);

    /**
     * Stop a started client.
     * @param fast Fast logout mode
     */
    void stop(boolean fast);

    /**
     * Connect with current M800ClientConfiguration instance.
     * @see M800Client#start(M800ClientConfiguration)
     * @see M800Client#stop(boolean)
     */
    void connect();

    /**
     * Gets adopted media engine name
     * @return Media Engine name
     */
    String getMediaEngineName();

    /**
     * Gets all running calls
     * @return Number of calls
     */
    int getNumOfCalls();

    /**
     * Checks if client has active calls not in a excepted conversation
     * @param exceptId Excepted id
     * @return true if there is at least one active call
     */
    boolean hasCallActiveExcept(String exceptId);

    /**
     * Checks if client has active calls
     * @return true if there is at least one active call
     */
    boolean hasCallActiveExcept();

    /**
     * Gets the audio manager of this client. AudioManager controls audio
     * route.
     * @return Audio manager
     * @see M800Audio
     */
    @Nonnull M800Audio getAudioManager();

    /**
     * Gets the current configuration
     *
     * @return M800ClientConfiguration instance
     * @see M800ClientConfiguration
     */
    @Nullable
    M800ClientConfiguration getCurrentConfiguration();

    /**
     * Adds to receiver delegate methods.
     * @param delegate M800ClientDelegate instance
     * @see M800ClientDelegate
     */
    void addClientDelegate(M800ClientDelegate delegate);

    /**
     * Removes delegate methods.
     * @param delegate M800ClientDelegate instance
     */
    void removeClientDelegate(M800ClientDelegate delegate);


    /**
     * Gets the current call.
     * @return Current call
     * @see M800Call
     */
    @Nullable
    M800Call getCurrentCall();

    /**
     * Tells the client the network has changed; takes no arguments, so the client reads the new
     * state itself.
     */
    void notifyNetworkChange();

    /**
     * Sends an OOD request of the given type to "to". The response arrives through
     * M800ClientDelegate.onOodResponse, whose id is a long like this return value.
     */
    long SendOod(String to, long type);

    /**
     * Gets the state of this client.
     * @return Client state
     */
    @Nonnull
    M800ClientState getState();

    /**
     * Gets a call by call identifier
     * @param callID Call identifier
     * @return Call object associated with the call id
     */
    @Nullable
    M800Call getCall(String callID);

    /**
     * Takes the push extras Bundle, the same one read by M800CallNotification.
     */
    void rejectCallSinceBusyWithRemoteNotification(final Bundle extra);

    /**
     * Takes the same push extras Bundle; may return null instead of an incoming call.
     */
    @Nullable
    M800IncomingCall catchRemoteNotification(final Bundle extra);


    /**
     * May return null instead of a call. callHeader is sent with the outgoing call.
     */
    @Nullable
    M800OutgoingCall createCall(final String to, final String domain,final String callID,final Map<String, String> callHeader,final String hintId);

    /**
     * Selects the video camera.
     * @see MSMEVideoCameraSelection
     * @param newValue Video camera selection
     */
    public void selectVideoCamera(MSMEVideoCameraSelection newValue);
}
