package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.management.ManagementErrorPacket;
import com.elvavo.type.ElvavoError;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Packet error with associated ElvavoError enum instance
 */
public class ElvavoPacketError extends XMPPError {

	/**
	 * Never null: set in both constructors, and UNKNOWN for wrapped errors until a management code
	 * is found.
	 */
	@Nonnull private ElvavoError elvavoError;
	private String source = "Connect";

	public ElvavoPacketError(ElvavoError error) {
		// Local errors get type CANCEL and the ElvavoError description. The attached management
		// error carries the code and name, so a receiver can map them back.
		super(XMPPError.Type.CANCEL, null, error.getDescription(), null);
		elvavoError = error;
		
		ManagementErrorPacket elvavoMgmtError = new ManagementErrorPacket();
		elvavoMgmtError.setCode(error.code());
		elvavoMgmtError.setName(error.name());
		this.addExtension(elvavoMgmtError);
		
		this.source = "Connect";
	}
	
	/**
	 * Copies the wrapped error's fields. If it carries a management error, that code replaces
	 * UNKNOWN.
	 */
	public ElvavoPacketError(XMPPError error) {
		super(error.getType(), error.getCondition(), error.getMessage(), error.getExtensions());
		elvavoError = ElvavoError.UNKNOWN;
		
		this.source = "XMPP";
		
		ManagementErrorPacket elvavoMgmtError = getManagementError();
        if (elvavoMgmtError != null) {
            elvavoError = ElvavoError.fromCode(elvavoMgmtError.getCode());
            ElvavoLog.debug("ElvavoManagementError: " + elvavoMgmtError.getName() + " - " + elvavoMgmtError.getCode());
        }
	}
	
	/**
	 * Retrieve ElvavoError code
	 * @return ElvavoError enum code
	 */
	public int getCode() {
		return getElvavoError().code();
	}
	
	/**
	 * Same as getCode.
	 */
	public int getErrorCode() {
		return getCode();
	}
	
	/**
	 * Same as getMessage.
	 */
	public String getDescription() {
		return getMessage();
	}
	
	/**
	 * Retrieve ElvavoError instance
	 * @return ElvavoError instance
	 */
	@Nonnull
	public ElvavoError getElvavoError() {
		return elvavoError;
	}
	
	/**
	 * Get error message, taken from the ElvavoError when it is known
	 * 
	 * @see org.jivesoftware.smack.packet.XMPPError#getMessage()
	 * 
	 */
	@Override
	public String getMessage() {
		final ElvavoError error = getElvavoError();
		
		if (ElvavoError.UNKNOWN != error) {
			return error.getDescription();
		}
		
		return super.getMessage();
	}
	
	/**
	 * Retrieve the error source, "XMPP" or "Connect".
	 * @return source of the error
	 */
	public String getSource() {
		return source;
	}
	
	private ManagementErrorPacket getManagementError() {
		ManagementErrorPacket result = null;
		
		PacketExtension ext = getExtension("management-error", "jabber:iq:elvavo:management");
		
		// An extension of any other class yields null, leaving the error UNKNOWN.
		if (ext instanceof ManagementErrorPacket) {
			result = (ManagementErrorPacket) ext;
		}
		
		return result;
	}
}
