/*
 * A GET IQ asking for a file-sharing allocation. Addresses added through addAddress are rendered
 * inside an allocate element in the urn:elvavo:filesharing namespace.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.chat.MessageElementFactory;

import org.jivesoftware.smack.packet.IQ;

public class FileAllocateIQ extends ElvavoBaseIQ {

	private MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();

	public FileAllocateIQ() {
		super();
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<allocate ");
		// The type attribute is the string form of FileServerType.mfs, the same for every request.
		builder.append("type=\"" + FileServerType.mfs + "\" ");
		builder.append("xmlns=\"").append("urn:elvavo:filesharing").append("\"");
		builder.append(">");
		builder.append(addresses.buildXml());
		builder.append("</allocate>");

		return builder.toString();
	}
	
	public void addAddress(MessageElementFactory.MessageAddresses.Type type, String userAddress) {
		addresses.addAddress(type, userAddress);
	}
}
