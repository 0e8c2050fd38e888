/*
 * Adds a distance to UserDetails. Its toString reads the parent's protected fields directly and
 * appends distance, so a field added to UserDetails must also be added here to appear in this
 * output.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A user found near a position, with its distance from it.
 */
@KeepPublicClassMembers
public class UserDetailsWithLocation extends UserDetails {

	private static final long serialVersionUID = -1389713003593407045L;

	/**
	 * A primitive double, so it reads 0.0 when absent.
	 */
	private double distance;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("attributes", attributes)
				.add("friend", friend)
				.add("distance", distance)
				.toString();
	}
}
