/*
 * Holds an XMPP address split into username, carrier and resource, either parsed from
 * "user@carrier/resource" text or given as two parts, and rebuilds it as a full or bare string.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoJid {
	private String username = null;
	private String carrier = null;
	private String resource = null;

	/**
	 * A null argument throws NullPointerException. Text without '@', or with '@' first or last,
	 * leaves all parts null. Only the first '@' and the first '/' after it split. Example: "
	 * a@b/c/d " trims to "a@b/c/d", giving username "a", carrier "b" and resource "c/d".
	 */
	public ElvavoJid(String fullXid) {
		Preconditions.checkNotNull(fullXid);

		String address = fullXid.trim();
		int atPosit = address.indexOf('@');

		if (-1 != atPosit) {
			// There will be no username nor carrier
			if (atPosit == 0 || atPosit == (address.length() - 1)) {
				ElvavoLog.error("ElvavoJid", "XMPP Address should have username and carrier at least");
			} else {
				username = address.substring(0, atPosit);
				address = address.substring(atPosit + 1);

				int slashPosit = address.indexOf('/');
				if (-1 == slashPosit) {
					carrier = address;
				} else {
					carrier = address.substring(0, slashPosit);
					// Example: "a@b/" gives carrier "b" and leaves resource null.
					if (slashPosit != (address.length()-1)) {
						resource = address.substring(slashPosit + 1); // There will be case with "/" at end
					}
				}
			}
		}
	}
	
	public ElvavoJid(String username, String carrier) {
		this.username = username;
		this.carrier = carrier;
	}
	
	@Nonnull
	public static ElvavoJid parse(String address) {
		return new ElvavoJid(address);
	}

	@Override
	@Nonnull
	public String toString() {
		// Null parts are skipped, so a failed parse gives "" and a carrier-only jid gives
		// "@carrier".
		String strXId = "";

		if (username != null) {
			strXId = username;
		}

		if (carrier != null) {
			strXId += ("@" + carrier);
		}

		if (resource != null) {
			strXId += ("/" + resource);
		}

		return strXId;
	}

    @Nonnull
	public String getBareAddress() {
		String strXId = "";

		if (username != null) {
			strXId = username;
		}

		if (carrier != null) {
			strXId += ("@" + carrier);
		}
		
		return strXId;
	}

	@Nullable
	public String getUsername() {
		return username;
	}
	
	@SuppressWarnings("unused")
	public void setResource(String resource) {
		this.resource = resource;
	}

	@Nullable
	public String getCarrier() {
		return carrier;
	}
}
