/*
 * Handles presence that arrives through the error-packet callback. Available and unavailable
 * presence update the connection's presence storage, and subscription requests are answered
 * according to the roster's SubscriptionMode. Error presence from a jid with no resource is also
 * stored. Only stored changes are passed to the storage's listeners. Available presence that
 * carries status text also updates the local user tables.
 */
package com.elvavo.roster;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.callback.PresenceListener;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Handles presence that arrives through the error-packet callback. Packet sources other than
 * ElvavoPresence are ignored.
 */
public class RosterPresenceListener implements ErrorPacketListener {

	private ElvavoConnectImpl connection = null;
	
	public RosterPresenceListener(ElvavoConnectImpl connection) {
		super();
		this.connection = connection;
	}
	
	@Override
	public void onErrorPacket(String from, PacketErrorSource errorSource) {
		if (errorSource instanceof ElvavoPresence) {
			ElvavoPresence p = (ElvavoPresence) errorSource;
			// Assumes the connection handler is a ElvavoRosterImpl. Any other handler throws
			// ClassCastException.
			ElvavoRosterImpl.SubscriptionMode mode = ((ElvavoRosterImpl) connection.getConnectionHandler()).getSubscriptionMode();
			boolean handled = false;
			
			String jid = p.getFrom();
			if(jid == null) {
				ElvavoLog.error("CANNOT GET FROM:" + p.toXmlString());
				return;
			}
			
			String bareJid = StringUtils.parseBareAddress(jid);
			if(bareJid == null){
				ElvavoLog.error("Cannot parse bare jid");
				return;
			}
				
				
			switch (p.getType()) {
			case available:
				// Stored under the bare jid, so all resources of one user share a single entry and
				// the latest packet wins.
				connection.getPresenceStorage().setPresenceFromPacket(bareJid, p);
				if(p.getStatus() != null){
					updatePresenceCache(jid, p.getStatus());
				}
				handled = true;
				break;

			case unavailable:
				// Invalidated under the full jid as received.
				connection.getPresenceStorage().invalidatePresence(jid);
				handled = true;
				break;
			case subscribe:
				// In manual mode no reply is sent; subscription cases never set handled, so
				// listeners are not told of them.
				if (mode == ElvavoRosterImpl.SubscriptionMode.accept_all) {
					ElvavoPresence subscribed = new ElvavoPresence(ElvavoPresence.Type.subscribed);
					subscribed.setTo(p.getFrom());
					connection.sendPresence(subscribed);
				} else if (mode == ElvavoRosterImpl.SubscriptionMode.reject_all) {
					ElvavoPresence subscribed = new ElvavoPresence(ElvavoPresence.Type.unsubscribed);
					subscribed.setTo(p.getFrom());
					connection.sendPresence(subscribed);
				}
				break;

			case unsubscribe:
				// Every mode other than manual answers unsubscribed, accept_all included.
				if (mode != ElvavoRosterImpl.SubscriptionMode.manual) {
					ElvavoPresence subscribed = new ElvavoPresence(ElvavoPresence.Type.unsubscribed);
					subscribed.setTo(p.getFrom());
					connection.sendPresence(subscribed);
				}
				break;

			case error:
				// parseResource returns an empty string for a jid with no resource part, so a@b is
				// stored but a@b/phone is not.
				if ("".equals(StringUtils.parseResource(jid))) {
					connection.getPresenceStorage().setPresenceFromPacket(jid, p);
					handled = true;
				}
				break;
			}

			// Listeners run on the calling thread after the storage has changed.
			if (handled) {
				notifyListeners(p);
			}
		}
		
	}
	
	private void notifyListeners(ElvavoPresence p) {
		for (PresenceListener l : connection.getPresenceStorage().getListeners()) {
			l.onPresenceChanged(p);
		}
	}

	/**
	 * Errors from the database calls are logged and swallowed, so the storage update and listener
	 * notification still go ahead.
	 */
	private void updatePresenceCache(String from, String status){
		try{
			
			String bareJid = StringUtils.parseBareAddress(from);
			String resource = StringUtils.parseResource(from);
			
			if (status != null && bareJid != null){
				
				String myJid = ElvavoDatabase.User.currentUser.getValue();
				String tokenResource = connection.getConnectionSettings().getDeviceInfoId();
				
				// Own presence on this resource: keep the stored status in sync
				if (bareJid.equals(myJid) && tokenResource.equalsIgnoreCase(resource)){
					ElvavoDatabase.User.status.setValue(status);
				}
				// Runs for every sender, the local user included, storing the status text through
				// setDisplayName for the bare jid.
				DatabaseFactory.userProfile.setDisplayName(bareJid, status);
			}
		}catch(Exception ex){
			ElvavoLog.error("ElvavoConnect", ex.getMessage(), ex);
		}
	}

}
