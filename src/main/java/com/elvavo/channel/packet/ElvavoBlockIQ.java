/*
 * Builds blocking-command IQs in the urn:xmpp:blocking namespace. The factory methods fix the
 * kind: block and unblock are SET, and blocklist is GET. Callers then add JIDs, and
 * getChildElementXML renders the kind as the element name with one item per JID.
 */
package com.elvavo.channel.packet;

import com.elvavo.database.ElvavoDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoBlockIQ extends ElvavoBaseIQ {
	public enum BlockType {
		block, unblock, blocklist
	};

	private BlockType blockType;
	/**
	 * A set, so adding the same JID twice yields one item, and the order of the items is not
	 * fixed.
	 */
	private final HashSet<String> blockedJids = new HashSet<String>(2);

	/**
	 * The constructor is private so blockType is only ever set by a factory; to and from start
	 * cleared.
	 */
	private ElvavoBlockIQ() {
		super();

		setTo(null);

		setFrom((String) null);
	}

	static public ElvavoBlockIQ createBlock() {
		final ElvavoBlockIQ block = new ElvavoBlockIQ();
		block.blockType = BlockType.block;
		block.setType(IQ.Type.SET);
		// Only block requests get a from address, the current user token from the stored user
		// settings.
		block.setFrom(ElvavoDatabase.UserSettings.currentUser.getCurrentUserToken());
		return block;
	}

	static public ElvavoBlockIQ createUnblock() {
		final ElvavoBlockIQ block = new ElvavoBlockIQ();
		block.blockType = BlockType.unblock;
		block.setType(IQ.Type.SET);
		return block;
	}

	static public ElvavoBlockIQ createBlockList() {
		final ElvavoBlockIQ block = new ElvavoBlockIQ();
		block.blockType = BlockType.blocklist;
		block.setType(IQ.Type.GET);
		return block;
	}

	public void addBlockedJid(String jid) {
		blockedJids.add(jid);
	}

	public Collection<String> getBlockedJids() {
		return Collections.unmodifiableCollection(blockedJids);
	}

	public BlockType getBlockType() {
		return blockType;
	}

	@Override
	public String getChildElementXML() {
		final StringBuilder builder = new StringBuilder();

		builder.append("<" + blockType.name() + " xmlns='urn:xmpp:blocking'>");

		for (String jid : blockedJids)
			builder.append("<item jid='" + jid + "'/>");

		builder.append("</" + blockType.name() + ">");
		
		return builder.toString();
	}

}
