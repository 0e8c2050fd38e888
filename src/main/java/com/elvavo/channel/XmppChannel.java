/*
 * Sends packets over a Smack connection and routes replies and incoming packets to listeners.
 * sendIQ, sendPresence, sendMessage, startSession and sendPresenceWithListener all go through
 * sendPacketAsync. That method refuses when disconnected, and otherwise runs sendPacket on the
 * executor. sendPacket sends the packet, waits for the packet with the same id up to a timeout,
 * and passes the reply or an error IQ it builds to the ErrorPacketListener. attachListener
 * installs one connection-wide listener that passes every received packet to the registered
 * ListenerWrappers. Error codes also go to the static ChannelConfiguration.errorListener.
 * lastPresenceOnline keeps the last confirmed broadcast presence so that repeats are refused.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.OfflineFetchIQ;
import com.elvavo.channel.packet.filter.PacketIdFilter;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.a;

public abstract class XmppChannel extends ChannelMonitor {

    /**
     * Created on the first attachListener call and reused for any later connection.
     */
    private org.jivesoftware.smack.PacketListener connectionListener = null;

    private org.jivesoftware.smack.PacketListener secondaryListener = null;

    /**
     * This Field notify if the last online/offline presence send is online or offline. 
     */
    protected Boolean lastPresenceOnline = null;

    /**
     * Send an XMPP Packet and log if there is error.
     */
    public void sendPacket(final org.jivesoftware.smack.packet.Packet packet, @Nullable ErrorPacketListener packetListener) {

        // When a listener is given, this blocks until a reply arrives or the timeout ends;
        // sendPacketAsync runs it on the executor. The listener gets either the reply or a
        // synthesised error IQ with the request id. Exceptions are logged, reported as UNKNOWN,
        // and passed to the listener as an UNKNOWN error IQ.
        final String requestId = packet.getPacketID();

        // When disconnected, nothing is sent. If a packet listener is given, it immediately gets a
        // NOT_CONNECTED_SERVER error IQ with the request id, and only in that case is the global
        // error listener told.
        if (!isConnected()) {

            ElvavoLog.error("Channel is not connected!");

            //Invoke the errorPacket CallBack
            if (packetListener != null) {
                ElvavoBaseIQ channelNoConnectedPacket = ElvavoBaseIQ.newIQError(ElvavoError.NOT_CONNECTED_SERVER);

                if (ChannelConfiguration.errorListener != null) {
                    ChannelConfiguration.errorListener.onErrorCode(ElvavoError.NOT_CONNECTED_SERVER.code());
                }

                channelNoConnectedPacket.setPacketID(requestId);
                // The filter is built from the same id that was set on the error IQ just above.
                final ListenerWrapper wrapper = new ListenerWrapper(packetListener, new PacketIdFilter(requestId));
                wrapper.deliver(requestId, channelNoConnectedPacket);
            }
            return;
        }

        org.jivesoftware.smack.filter.PacketIDFilter requestIdFilter = null;
        org.jivesoftware.smack.PacketCollector collector = null;
        boolean delivered = false;
        try {

            //Filter the packets by the request id
            requestIdFilter = new org.jivesoftware.smack.filter.PacketIDFilter(requestId);

            //Collect the result by the request filter
            collector = getConnection().createPacketCollector(requestIdFilter);

            // Send the request to the server.
            getConnection().sendPacket(packet);

            // Without a listener, nothing waits for a reply; the method returns after sending, and
            // finally cancels the collector.
            if (packetListener != null) {

                long customTimeout = -1;
                if(packet instanceof ElvavoBaseIQ) {
                    customTimeout = ((ElvavoBaseIQ)packet).getCustomTimeout();
                }
                // A negative custom timeout means the configured reply timeout is used.
                // Non-ElvavoBaseIQ packets always have -1.
                long replyTimeout = customTimeout < 0 ? getConfiguration().getReplyTimeout() : customTimeout;
                // nextResult waits up to replyTimeout milliseconds and returns null on timeout.
                // Example: an ElvavoBaseIQ with a custom timeout of 5000 waits 5 seconds; with -1
                // it waits the configured 60000.
                org.jivesoftware.smack.packet.Packet result = collector.nextResult(replyTimeout);

                if (result != null) {
                    //Deliver the result
                    final ListenerWrapper wrapper = new ListenerWrapper(packetListener, new PacketIdFilter(result.getPacketID()));
                    // delivered is set before the call, so if the listener throws, the catch below
                    // does not deliver a second, UNKNOWN result.
                    delivered = true;
                    wrapper.deliver(requestId, result);

                } else {
                    ElvavoLog.debug("ChannelPacket", "Request id:" + requestId + " the response is null, send the service_unavailable error");

                    // A null result means the wait ended without a reply; the listener gets an
                    // SDK_TIMEOUT error IQ carrying the request id.
                    ElvavoBaseIQ timeoutError = ElvavoBaseIQ.newIQError(ElvavoError.SDK_TIMEOUT);

                    if (ChannelConfiguration.errorListener != null) {
                        ChannelConfiguration.errorListener.onErrorCode(ElvavoError.SDK_TIMEOUT.code());
                    }

                    timeoutError.setPacketID(requestId);
                    final ListenerWrapper wrapper = new ListenerWrapper(packetListener, new PacketIdFilter(requestId));
                    delivered = true;
                    wrapper.deliver(requestId, timeoutError);
                }
            }
        } catch (Exception e) {
            // This catch covers send failures and exceptions thrown by the listener. Both are
            // reported as UNKNOWN, but the listener is called again only if nothing was delivered.
            ElvavoLog.error("Failed to send request or process response:", e);

            if (ChannelConfiguration.errorListener != null) {
                ChannelConfiguration.errorListener.onErrorCode(ElvavoError.UNKNOWN.code());
            }

            if (packetListener != null && !delivered) {
                ElvavoBaseIQ errorResult = ElvavoBaseIQ.newIQError(ElvavoError.UNKNOWN);
                errorResult.setPacketID(requestId);
                final ListenerWrapper wrapper = new ListenerWrapper(packetListener, new PacketIdFilter(requestId));
                wrapper.deliver(requestId, errorResult);
            }

        } finally {
            if (collector != null) {
                // Cancelling removes the collector from the connection on every path, including
                // timeouts and exceptions.
                collector.cancel();
            }

        }

    }

    /**
     * Send an XMPP Packet and log if there is error.
     * This is an Asynchronous call.
     */
    protected int sendPacketAsync(final org.jivesoftware.smack.packet.Packet packet, @Nullable final ErrorPacketListener packetListener) {
        // The check runs before scheduling; when disconnected, this returns NOT_CONNECTED_SERVER
        // without calling the packet listener. sendPacket checks again on the executor thread, so
        // a connection lost in between still reaches the listener as an error.
        if (!isConnected()) {

            ElvavoLog.error("ChannelPacket", "CAN NOT send packet, No connected to server now");

            if (ChannelConfiguration.errorListener != null) {
                ChannelConfiguration.errorListener.onErrorCode(ElvavoError.NOT_CONNECTED_SERVER.code());
            }
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        getExecutor().submit(new Runnable() {

            @Override
            public void run() {
                sendPacket(packet, packetListener);
            }
        });

        // NO_ERROR only means the send was queued; the outcome arrives later through the listener.
        return ElvavoError.NO_ERROR.code();
    }

    /**
     * Send an Information Query XMPP Packet and log if there is error.
     */
    private int sendIQInternal(final ElvavoBaseIQ packet, final ErrorPacketListener packetListener) {
        return sendPacketAsync(packet, packetListener);
    }

    /**
     * Send an Information Query XMPP Packet and log if there is error.
     */
    public int sendIQ(@Nonnull final ElvavoBaseIQ packet, @Nullable final PacketListener packetListener) {

        // The request id is captured here and compared with the id each reply is delivered under.
        final String packetID = packet.getPacketID();

        return sendIQInternal(packet, (packetListener != null) ? new ErrorPacketListener() {

            @Override
            public void onErrorPacket(String requestUniqueId, PacketErrorSource packetError) {

                // Each delivery is mapped to PacketListener calls. A timeout becomes a new
                // SDK_TIMEOUT IQ. An id mismatch or a reply that is not an ElvavoBaseIQ becomes a
                // PACKET_ID_NOT_EQUAL IQ. Those two and IQs of type ERROR go to onPacketReceived;
                // any other IQ goes to onPacketFrom.
                try {
                    //Check ElvavoError
                    if (packetError.getPacketError() != null && packetError.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {

                        ElvavoBaseIQ request = ElvavoBaseIQ.newIQError(ElvavoError.SDK_TIMEOUT);
                        packetListener.onPacketReceived(request); // Notify Timeout

                    } else if ((packetID != null) && !packetID.equals(requestUniqueId)) {
                        ElvavoLog.error("ChannelPacket", "sendIQ:packetID is not equal");
                        ElvavoBaseIQ request = ElvavoBaseIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                        if (ChannelConfiguration.errorListener != null) {
                            ChannelConfiguration.errorListener.onErrorCode(ElvavoError.PACKET_ID_NOT_EQUAL.code());
                        }
                        packetListener.onPacketReceived(request);
                    } else if (packetError instanceof ElvavoBaseIQ) {

                        ElvavoBaseIQ packetPacket = (ElvavoBaseIQ) packetError;

                        if (packetPacket.getType().equals(org.jivesoftware.smack.packet.IQ.Type.ERROR)) {

                            packetListener.onPacketReceived(packetPacket);
                        } else {

                            packetListener.onPacketFrom(requestUniqueId, packetPacket);
                        }
                    } else {
                        ElvavoLog.error("ChannelPacket", "sendIQ:response is not ElvavoIQ :" + packetError.getClass().getName());
                        ElvavoBaseIQ request = ElvavoBaseIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                        if (ChannelConfiguration.errorListener != null) {
                            ChannelConfiguration.errorListener.onErrorCode(ElvavoError.PACKET_ID_NOT_EQUAL.code());
                        }
                        packetListener.onPacketReceived(request);
                    }
                } catch (Throwable e) {
                    // Anything thrown by the callbacks is logged and stops here, so it never
                    // reaches sendPacket's catch.
                    ElvavoLog.error("Error on sending call back!", e);
                }
            }
        } :

                null /* no need for ErrorPacketListener if PacketListener is null */);
    }

    /**
     * Send an XMPP Packet Presence and log if there is error.
     */
    public int sendPresence(@Nonnull final ElvavoPresence packet) {

        // A presence without an address is refused when its online state matches the last
        // confirmed one. Example: after a confirmed available presence, lastPresenceOnline is
        // true, so another available presence returns ILLEGAL_STATE, while an unavailable one goes
        // on to the next check.
        if (packet.isAddressless() && lastPresenceOnline != null &&
                lastPresenceOnline == (packet.getType() == ElvavoPresence.Type.available)) {
            //Refuse to send online or offline presence again because it's redundant
            //We already send to server info which we want.
            ElvavoLog.info("Already send a online/offline presence to server. Last is online : " + lastPresenceOnline);
            return ElvavoError.ILLEGAL_STATE.code();

        } else {
            // An unavailable presence is sent only when the stored user-available flag is true
            // (default false); every other type passes this check, with or without an address.
            boolean userAvailable = ElvavoDatabase.PresenceSettings.userAvailable.getBoolean(false);
            if (packet.getType() != ElvavoPresence.Type.unavailable || userAvailable) {
                // The listener runs after sendPacket finishes waiting. A timeout or error IQ
                // leaves lastPresenceOnline and the stored flag unchanged; only a presence reply
                // with the same id updates them.
                return sendPacketAsync(packet.getPresence(), new ErrorPacketListener() {

                    @Override
                    public void onErrorPacket(String requestUniqueId, PacketErrorSource packetError) {

                        if ((packetError instanceof Presence || packetError instanceof ElvavoPresence) && packet.isAddressless()) {
                            // Any presence type other than available sets this to false; only
                            // available and unavailable change the stored flag.
                            lastPresenceOnline = packet.getType() == ElvavoPresence.Type.available;

                            if (packet.getType() == ElvavoPresence.Type.available) {
                                ElvavoDatabase.PresenceSettings.userAvailable.setBoolean(true);
                            } else if (packet.getType() == ElvavoPresence.Type.unavailable) {
                                ElvavoDatabase.PresenceSettings.userAvailable.setBoolean(false);
                            }
                        }
                    }
                });
            } else {
                ElvavoLog.info("Already send a online/offline presence to server. ElvavoDatabase.Presence.UserAvailable : " + userAvailable);
                return ElvavoError.ILLEGAL_STATE.code();
            }
        }
    }

    public int startSession() {
        // The offline message counter is reset before fetching.
        MessageListener.resetOfflineMessageCounter();

        // Without a stored current user, nothing is sent and UNKNOWN_USER is returned.
        int returnCode = ElvavoError.UNKNOWN_USER.code();

        if (!TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString()))
        {
            // No listener is given, so the reply to the offline fetch reaches only the
            // connection-wide listeners.
            returnCode = sendPacketAsync(new OfflineFetchIQ(), null);
        }

        return returnCode;
    }

    public int sendPresenceWithListener(final ElvavoPresence presence, ErrorPacketListener packetListener) {
        // Unlike sendPresence, this applies no duplicate check and does not update
        // lastPresenceOnline or the stored flag.
        return sendPacketAsync(presence.getPresence(), packetListener);
    }

    /**
     * Send an XMPP Packet Message and log if there is error.
     */
    public int sendMessage(final ElvavoMessage packet) {
        int ret = 0;
        if (packet != null) {

            // The identity element is set on the caller's message object itself before it is
            // converted.
            packet.setIdentityElement(getConnection().getConfiguration().v()); 

            // No listener is given, so the send does not wait for a reply.
            ret = sendPacketAsync(ElvavoMessage.toPacket(packet), null);
        } else {
            // A null message is reported as INVALID_PACKET to the global listener, and that code
            // is returned.
            if (ChannelConfiguration.errorListener != null) {
                ChannelConfiguration.errorListener.onErrorCode(ElvavoError.INVALID_PACKET.code());
            }
            ret = ElvavoError.INVALID_PACKET.code();
        }

        return ret;
    }

    protected void attachListener(final XMPPConnection connection) {
        // The listener is created once; each call registers it on the given connection with a null
        // filter, so it receives every packet.
        if (connectionListener == null) {
            this.connectionListener = new org.jivesoftware.smack.PacketListener() {

                @Override
                public void processPacket(org.jivesoftware.smack.packet.Packet packet) {

                    final Map<ErrorPacketListener, ListenerWrapper> listeners = getListeners();

                    // Every wrapper sees every incoming packet and applies its own filter. The map
                    // is concurrent, so a listener added during this loop may or may not be
                    // reached.
                    for (ListenerWrapper listener : listeners.values()) {
                        listener.deliver(packet.getPacketID(), packet);
                    }
                }
            }; // Listen to all packet which is not filtered
        }
        connection.addPacketListener(connectionListener, null);
    }

    protected abstract a getConnection();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    /**
     * Executor on which sendPacketAsync runs the blocking sendPacket.
     */
    protected abstract ExecutorService getExecutor();
}
