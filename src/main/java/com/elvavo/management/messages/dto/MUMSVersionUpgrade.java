/*
 * Offers an upgrade: the target version as three ints, a critical flag, where to get it and what
 * changed. To compare it with MUMSApplication's version, go major first, then minor, then patch:
 * 2.0.0 is newer than 1.9.9 even though its minor and patch are lower.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A newer application version offered by the server; critical means the user may not skip it.
 */
@KeepPublicClassMembers
public class MUMSVersionUpgrade implements Serializable {

	private static final long serialVersionUID = 4924400744125806958L;

	private int major;
	private int minor;
	private int patch;
	/**
	 * A primitive boolean, so an upgrade read without this field counts as not critical.
	 */
	private boolean critical;
	private String updateUrl;
	private String releaseNotes;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getPatch() {
		return patch;
	}

	public void setPatch(int patch) {
		this.patch = patch;
	}

	public boolean isCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("major", major)
				.add("minor", minor)
				.add("patch", patch)
				.add("critical", critical)
				.add("updateUrl", updateUrl)
				.add("releaseNotes", releaseNotes)
				.toString();
	}
}
