/*
 * Builds and recognises the special chat addresses derived from the stored user carrier: the team
 * address "team@<carrier>" and addresses starting with "multicast".
 */
package com.elvavo.chat;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.StringUtils;

public class ChatAddresses {
	
	/**
	 * The resource part is stripped and the comparison ignores case, so "Team@host/phone" matches
	 * a team address of "team@host".
	 */
	public static boolean isTeamJid(@Nonnull String jid) {
		jid = StringUtils.parseBareAddress(jid);

		return ChatAddresses.getTeamJid().equalsIgnoreCase(jid);
	}
	
	public static boolean isMulticastJid(@Nullable String jid) {
		return jid != null && jid.startsWith("multicast");
	}
	
	public static String getMulticastJid() {
		String carrier = ElvavoDatabase.User.carrier.getValue();
		if (carrier == null) {
			ElvavoLog.wtf("What happen here?! User carrier is null!!!");
		}
		return "multicast." + carrier;
	}
	
	@Nonnull
	public static String getTeamJid() {
		String teamHost = ElvavoDatabase.User.carrier.getValue();
		if (teamHost == null) {
			// Without a stored carrier, the team address is built on this fixed host.
			teamHost = "chat.example";
		}
		
		return "team@" + teamHost;
	}
}
