/*
 * A Serializable bean with four fields and matching getters and setters. ProGuard's
 * @KeepPublicClassMembers keeps the public accessors under their names, so reflection-based
 * serializers still find them after shrinking.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * An additional identity (such as a phone number) known for the user.
 */
@KeepPublicClassMembers
public class ContactAccount implements Serializable {

	private static final long serialVersionUID = -8719546417011850546L;

	private String name;
	private long creationTimestamp;
	private String graphId;
	private String jid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getGraphId() {
		return graphId;
	}

	public void setGraphId(String graphId) {
		this.graphId = graphId;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public String toString() {
		// Every field goes into the output, so the graph id and jid of the account appear wherever
		// it is logged.
		return MoreObjects.toStringHelper(this)
				.add("name", name)
				.add("creationTimestamp", creationTimestamp)
				.add("graphId", graphId)
				.add("jid", jid)
				.toString();
	}
}
