package com.elvavo.channel.packet;

import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.type.ElvavoError;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoBaseIQ extends IQ implements PacketErrorSource {
	
	/**
	 * -1 means no custom timeout has been set.
	 */
	private long mCustomTimeout = -1L;
	
	public ElvavoBaseIQ() {
		super();
	}
	
	/**
	 * Copies id, addresses, type and error only; no child XML is copied, so getChildElementXML
	 * still returns null.
	 */
	public ElvavoBaseIQ(IQ packet) {
		super();
		
		setPacketID(packet.getPacketID());
		setTo(packet.getTo());
		setFrom(packet.getFrom());
		setType(packet.getType());
		setError(packet.getError());
	}

	@Override
	@Nullable
	public String getChildElementXML() {
		return null;
	}
	
	@Override
	public ElvavoPacketError getPacketError() {
		final XMPPError error = getError();
		// Returns an existing ElvavoPacketError as is and wraps any other error, which picks up a
		// management error code if present. Null when there is no error.
		return error != null ? error instanceof ElvavoPacketError ? (ElvavoPacketError)error : new ElvavoPacketError(error) : null;
	}
	
	public ElvavoPacketType getPacketType() {
		return ElvavoPacketType.fromType(getType());
	}
	
	/**
	 * Builds an addressless IQ that carries the given ElvavoError as its packet error.
	 */
	public static  ElvavoBaseIQ newIQError(ElvavoError error){
		ElvavoBaseIQ iq = new ElvavoBaseIQ();
		iq.setType(Type.ERROR);
		iq.setError(new ElvavoPacketError(error));
		
		return iq;
	}
	
	/**
	 * Allow the iq packet to override the default timeout setting for request
	 * @param timeout custom timeout
	 */
	public void setCustomTimeout(long timeout) {
		mCustomTimeout = timeout;
	}
	
	/**
	 * Retrieve custom timeout value
	 * @return custom timeout
	 */
	public long getCustomTimeout() {
		return mCustomTimeout;
	}

	/**
	 * RSM result set (XEP-0059 set element) that the provider attached to this reply; null when
	 * the reply carried none.
	 */
	@Nullable
	public org.jivesoftware.smack.packet.DefaultPacketExtension getResultSet() {
		org.jivesoftware.smack.packet.PacketExtension set = getExtension("set", "http://jabber.org/protocol/rsm");
		return set instanceof org.jivesoftware.smack.packet.DefaultPacketExtension ? (org.jivesoftware.smack.packet.DefaultPacketExtension) set : null;
	}
}
