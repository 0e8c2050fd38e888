/*
 * Models one chat participant: its address, identity type, alias, team name, role, optional active
 * flag, join time and optional profile. A member is created from an address string, from explicit
 * settings, from a stored ChatParticipant, or by parsing a member or owner XML element. It is
 * written back out through saveToDatabase or toXml. getDisplayName works out a name on demand
 * through a chain of database lookups, and queues a profile update when every lookup comes back
 * empty.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.m800.sdk.IM800Participant;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.management.ProfilePacket;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.database.SocialContactTable;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.UserProfileManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoChatMember implements IM800Participant {
	private final static String TAG = ElvavoChatMember.class.getSimpleName();
	private static String defaultDisplayName;
	/**
	 * Team name given to members built from a team address.
	 */
	private static String TEAM_JID = "team@chat.example";
	
	private ElvavoChatType chatType;
	private String jid;
	/**
	 * Local part of the bare address, or the whole address when it has no '@'. getJid builds SMS
	 * addresses from this field.
	 */
	private String xmppUsername;
	private String alias;
	private String teamName;
	/**
	 * A Boolean so that null can mean unknown: isActive reads null as true, and saveToDatabase
	 * leaves the stored flag unchanged.
	 */
	private Boolean activeState;
	/**
	 * Kept as the raw string received. getJoinedDate parses it only on request.
	 */
	private String joinedOn;
	private Role role = Role.Member; //default role
	
	private UserProfile profile;
	
	/**
	 * Used by getDisplayName() as the value returned when no name can be found.
	 */
	public static String getDefaultDisplayName() {
		return defaultDisplayName;
	}

	/**
	 * Used by fromParticipant, which fills every field through the setters.
	 */
	protected ElvavoChatMember() {
		
	}
	
	/**
	 * Create chat member by address string
	 */
	public ElvavoChatMember(final String address) {
		// The address is decoded first. A team address becomes SYSTEM_TEAM with the fixed team
		// name, a multicast address is rejected with IllegalArgumentException, and any other
		// address becomes NATIVE.
		Preconditions.checkNotNull(address);
		String decoded = ElvavoStringUtils.decodeAddress(address);
		if (ChatAddresses.isTeamJid(decoded)) {
			setJid(decoded);
			setChatType(ElvavoChatType.SYSTEM_TEAM);
			setTeamName(TEAM_JID);
		} else if (ChatAddresses.isMulticastJid(decoded)) {
			throw new IllegalArgumentException("CANNOT CREATE CHAT MEMBER FOR " + decoded + ", NOT A VALID CHAT MEMBER");
		} else {
			setJid(decoded);
			setChatType(ElvavoChatType.NATIVE);
		}
	}
	
	/**
	 * Create chat member by settings
	 */
	public ElvavoChatMember(@Nonnull final String jid, @Nullable final String alias, 
			@Nonnull final ElvavoChatType chatType, @Nonnull final String teamName) {
		// The resource is stripped here too, so "alice@host/phone" is stored as "alice@host".
		this.jid = StringUtils.parseBareAddress(jid);
		this.xmppUsername = (this.jid.contains("@")) ? ElvavoStringUtils.getUsername(this.jid) : this.jid;
		this.alias = alias;
		this.chatType = chatType;
		this.teamName = teamName;
	}

	@Override
	public int hashCode() {
		// Hashes the stored address, alias and type but not role. equals also compares role, so
		// objects that are equal still produce the same hash. A null alias adds no term.
		int result = 31 + (getJid() != null ? getJid().hashCode() : 0);
		if (getAlias() != null) {
			result = 31 * result + getAlias().hashCode();
		}
		result = 31 * result + (getChatType() != null ? getChatType().hashCode() : 0);
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares through getJid(), so SMS members are compared by the address rebuilt from the
		// current carrier, not by the stored field.
		return o == this ||
				o instanceof ElvavoChatMember && 
						TextUtils.equals(getJid(), ((ElvavoChatMember)o).getJid()) &&
						getRole() == ((ElvavoChatMember) o).getRole() &&
						TextUtils.equals(getAlias(), ((ElvavoChatMember)o).getAlias()) &&
						(getChatType() != null && getChatType().equals(((ElvavoChatMember)o).getChatType()) ||
							getChatType() == null && ((ElvavoChatMember)o).getChatType() == null);
	}
	
	@Override
	public String getDisplayName() {
		return getDisplayName(getDefaultDisplayName());
	}

	@Override
	public String getDisplayName(@Nullable String defaultValue) {

		String result = null;
		ElvavoChatType chatType = this.getChatType();
		String decodedJid = this.getJid();

		if (chatType == null) {
			ElvavoLog.error("INVALID chat member:" + this.toString());
		} else if (chatType.isSocialType()) {
			// get social name from database, or from the stored profile if there is no social contact
			SocialContactTable socialContact = DatabaseFactory.socialContacts.findSocialContact(decodedJid, this.getChatType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
			// FACEBOOK is used when the chat type has no matching SocialNetworkType.
			result = socialContact != null ? socialContact.getName() : DatabaseFactory.userProfiles.getName(decodedJid);
		} else {
			switch (chatType) {
				case SYSTEM_TEAM:
					result = this.getTeamName();
					break;
				case SMS:
					// SMS rewrites the address to "<username>@<carrier>" and falls through to the
					// NATIVE lookups. The later fallbacks also use this rewritten address.
					decodedJid = xmppUsername + "@" + ElvavoDatabase.User.carrier.getValue();
					// falls through to the contact lookup
				case NATIVE:
					ElvavoUserTable user = DatabaseFactory.elvavoUsers.findUserByJid(decodedJid);
					if (user != null) {
						result = user.getContactName();
					} else {
						// A failure in the address book lookup is logged and swallowed, so result
						// stays null and the fallbacks below still run.
						try {
							NativeContactDb contactDb = DatabaseFactory.nativeContacts.findByPhoneNumber(ElvavoStringUtils.getUsername(decodedJid));
							result = contactDb == null ? null : contactDb.getDisplayName();
						} catch (Exception e) {
							ElvavoLog.warn(TAG, "Cannot get display name from system address book.");
						}
					}
					break;
				default:
					break;
			}
		}

		// An empty string counts as missing, the same as null. An SMS member falls back to its
		// bare username rather than a profile lookup.
		if (Strings.isNullOrEmpty(result)) {
			if (chatType == ElvavoChatType.SMS) {
				result = xmppUsername;
			} else {
				result = DatabaseFactory.userProfiles.getName(decodedJid);
			}
		}

		if (Strings.isNullOrEmpty(result)) {
			// Fall back to the stored nickname
			result = DatabaseFactory.attributes.getNickname(decodedJid);
		}

		if (Strings.isNullOrEmpty(result)) {
			result = this.getTeamName();
			if (Strings.isNullOrEmpty(result)) {
				// Give up retrieving, queue for update
				UserProfileManager.getInstance().queueUpdate(decodedJid);
				// The default, which may be null, is returned without being stored, so every later
				// call repeats the lookups and queues again.
				return defaultValue;
			}
		}

		return result;
	}

	/**
	 * Compares the stored address field, not getJid(), ignoring case. Any exception while reading
	 * the current user gives false.
	 */
	public boolean isCurrentUser() {
		boolean result = false;
		try {
			String currentUserJid = ElvavoDatabase.User.currentUser.getValue();
			if (currentUserJid != null && currentUserJid.equalsIgnoreCase(jid))
				result = true;
		} catch (Exception e) {
			ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Returns null when no current user is stored, or when building the member throws, for example
	 * for a multicast address.
	 */
	public static ElvavoChatMember getCurrentMember() {
		ElvavoChatMember currentChatMember = null;
		try {
			String currentUserJid = ElvavoDatabase.User.currentUser.getValue();
			if (currentUserJid != null) {
				currentChatMember = new ElvavoChatMember(currentUserJid);
			}
		} catch (Exception e) {
			ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
		}
		
		return currentChatMember;
	}
	
	/**
	 * Keys look like "bob@host(NATIVE)". SMS members whose address holds '@' are keyed by the
	 * username part only.
	 */
	public String getKeyString() {
		final String jid = this.jid;
		final ElvavoChatType chatType = getChatType();
		return formatKey((chatType == ElvavoChatType.SMS && jid.contains("@"))?ElvavoStringUtils.getUsername(jid):jid, chatType);
	}
	
	/**
	 * Null parts are left out, so formatKey(null, null) gives "()".
	 */
	public static String formatKey(final String jid, final ElvavoChatType chatType) {
		StringBuilder sb = new StringBuilder();
		if (jid != null) {
			sb.append(jid);
		}
		sb.append("(");
		if(chatType != null) {
			sb.append(chatType.name());
		}
		sb.append(")");
		
		return sb.toString();
	}

	/**
	 * The role is stored as an int and mapped back through Role.fromInt. A null participant throws
	 * NullPointerException.
	 */
	public static ElvavoChatMember fromParticipant(ChatParticipant participant) {
		Preconditions.checkNotNull(participant, "participants cannot be null");

		String jid = participant.getJid();

		ElvavoChatMember member = new ElvavoChatMember();
		member.setJid(jid);
		member.setAlias(participant.getIdentityId());
		member.setChatType(participant.getIdentityType());
		member.setTeamName(participant.getIdentityName());
		member.setActive(participant.isActive());
		member.setRole(Role.fromInt(participant.getRole()));

		return member;
	}

	/**
	 * Creators are found by role and everyone else by the creatorless lookup, inside a new
	 * RecordManager that is saved at the end. Returns the participant, even when the version check
	 * skips the update, or null when jid is null or the lookup fails.
	 */
	public ChatParticipant saveToDatabase(String roomId, long newVersion) {
		String alias = getAlias();
		ElvavoChatType chatType = getChatType();
		Role role = getRole();
		String teamName = getTeamName();

		ChatParticipant participant = null;

		if (jid == null) {
			ElvavoLog.error(TAG, "Cannot insert to database, jid is null");
		} else {
			RecordManager recordManager = new RecordManager();
			if (role == Role.Creator) {
				participant = DatabaseFactory.chatParticipants.findOrCreateParticipantWithRole(jid, chatType, role, roomId, true, recordManager);
			} else {
				participant = DatabaseFactory.chatParticipants.findOrCreateCreatorlessParticipant(jid, chatType, roomId, true, recordManager);
			}

			if (participant != null) {
				// Example: with a stored version of 5, a new version of 3 skips the whole update.
				// A new version of -1 still writes the fields but keeps version 5.
				if (participant.getChangeVersion() > newVersion && newVersion != -1) {
					ElvavoLog.error(TAG, "participant.getChangeVersion()> newVersion, will not do update");
				} else {
					if (newVersion == -1) {
						ElvavoLog.error(TAG, "Will not update participate version");
					} else {
						participant.setVersion(newVersion);
					}

					participant.setIdentityId(alias);
					// A null active flag or join time keeps the value already stored.
					if (activeState != null) {
						participant.setActive(activeState.booleanValue());
					}

					if (joinedOn != null) {
						participant.setJoinedOn(joinedOn);
					}

					// Update identity name only when it is not null, so an already stored name is kept
					if (teamName != null) {
						participant.setIdentityName(teamName);
					}
					// Stored as the ordinal, so the order of Role constants is part of the stored
					// data.
					participant.setRole(role.ordinal());
					recordManager.saveAll();
					ElvavoLog.debug(TAG, "insertToDatabaseWithRoom success, participant, id:" + participant.getId() +
							" jid:" + participant.getJid() + " active:" + participant.isActive() + " role:" + participant.getRole());
				}
			} else {
				ElvavoLog.error(TAG, "insert to database failure, jid:" + jid + " roomId:" + roomId);
			}
		}

		return participant;
	}

	/**
	 * Mirrors parse. joinedOn is written only when set, and role="1" only for Admin, so a Creator
	 * is written as a plain member. An identity element is added for social types, and a profile
	 * element when a profile is held.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<member");
		if (joinedOn != null) {
			sb.append(" joinedOn=\"").append(StringUtils.escapeForXML(joinedOn)).append("\"");
		}
		sb.append(" jid=\"").append(StringUtils.escapeForXML(getJid())).append("\"");
		if (role == Role.Admin) {
			sb.append(" role=\"1\"");
		}
		sb.append(">");
		IdentityElement identity = getSocialInfo();

		if (identity != null) {
			sb.append(identity.buildXml());
		}

		if (profile != null) {
			sb.append(new ProfilePacket(profile).buildXml());
		}

		sb.append("</member>");

		return sb.toString();
	}

	public IdentityElement getSocialInfo() {
		IdentityElement identity = null;

		if (getChatType() != null && getChatType().isSocialType()) {
			identity =  new IdentityElement();
			identity.setId(getAlias());
			identity.setType(getChatType());
			identity.setText(getTeamName());
		}

		return identity;
	}

	/**
	 * Expects the parser on a member or owner start tag, and otherwise returns null without moving
	 * it. It walks events until the matching end tag or the end of the document, and returns null
	 * when no jid was found.
	 */
	public static ElvavoChatMember parse(XmlPullParser pullParser) throws Exception {
		ElvavoChatMember member = null;

		if (pullParser.getName().equals("member") ||
				pullParser.getName().equals("owner")) {
			String jid = null;
			ElvavoChatType chatType = null;
			String teamName = null;
			String identityId = null;
			String joinedOn = null;
			Role role = Role.Member;
			ProfilePacket profilePacket = null;

			while (true) {
				int eventType = pullParser.getEventType();

				if (eventType == XmlPullParser.START_TAG) {
					switch (pullParser.getName()) {
						case "identity":
							identityId = pullParser.getAttributeValue(null, "id");
							String identityTypeString = pullParser.getAttributeValue(null, "type");
							// nextText consumes the identity text and leaves the parser on the
							// identity end tag, so the next() below moves past it.
							teamName = pullParser.nextText();
							try {
								// An unknown type string leaves chatType null, so the member is
								// later built from its address alone.
								chatType = ElvavoChatType.valueOf(identityTypeString);
							} catch (Exception e) {
								ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
							}
							break;
						case "owner":
							jid = pullParser.getAttributeValue(null, "jid");
							joinedOn = pullParser.getAttributeValue("", "joinedOn");
							// An owner element always yields the Creator role. A member element
							// yields Admin only for role="1".
							role = Role.Creator;
							break;
						case "member":
							jid = pullParser.getAttributeValue(null, "jid");
							joinedOn = pullParser.getAttributeValue("", "joinedOn");
							String isAdminString = pullParser.getAttributeValue(null, "role");
							if (isAdminString != null && isAdminString.equals("1")) {
								role = Role.Admin;
							}
							break;
						case "profile":
							profilePacket = ProfilePacket.parse(pullParser);
							break;
						default:
							ElvavoLog.error(TAG, "<member> NOT SUPPORTED XML TAG:" + pullParser.getName());
							break;
					}
				} else {
					if (eventType == XmlPullParser.END_TAG) {
						if (pullParser.getName().equalsIgnoreCase("member") || pullParser.getName().equalsIgnoreCase("owner")) {
							// End tags are matched ignoring case. Nested elements end on their own
							// end tags and the loop keeps going.
							break;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}

				pullParser.next();
			}

			if (jid != null) {
				if (chatType != null) {
					member = new ElvavoChatMember(jid, identityId, chatType, teamName);
				} else {
					// Without an identity type, the address constructor decides the type, and it
					// throws IllegalArgumentException for a multicast address.
					member = new ElvavoChatMember(jid);
				}
				if (profilePacket != null) {
					member.profile = profilePacket.getProfile();
					// Parsing a profile also stores it in the database for this address.
					DatabaseFactory.userProfiles.updateUserProfile(jid, member.profile, null);
				}
				member.role = role;
				if (joinedOn != null) {
					member.setJoinedOn(joinedOn);
				}
			}
		}

		return member;
	}

	@Override
	public String getJid() { 
		if (getChatType() == ElvavoChatType.SMS) {
			return xmppUsername + "@sms." + ElvavoDatabase.User.carrier.getValue();
		}
		return jid;
	}

	@Override
	public String getXmppUsername() {
		return xmppUsername;
	}

	public void setJid(String jid) {
		this.jid = StringUtils.parseBareAddress(jid);
		this.xmppUsername = (this.jid.contains("@")) ? ElvavoStringUtils.getUsername(this.jid) : this.jid;
	}

	@Nullable
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ElvavoChatType getChatType() {
		return chatType;
	}

	public void setChatType(ElvavoChatType chatType) {
		this.chatType = chatType;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	
	@Override
	public boolean isActive() {
		// An unknown state counts as active.
		if (activeState == null) {
			return true;
		} else {
			return activeState.booleanValue();
		}
	}
	
	public void setActive(boolean activeState) {
		this.activeState = activeState;
	}

	@Override
	public String toString() {
		return super.toString() + ":{jid:" + getJid() + ",type:" + (getChatType() != null ? getChatType().name() : null) + "}";
	}

	public static enum Role {
		Member,
		Admin,
		Creator;

		/**
		 * 1 maps to Admin and 2 to Creator. Any other value, including negatives and out-of-range
		 * numbers, maps to Member.
		 */
		public static Role fromInt(int value) {
			Role role = Member;
			if (value == Admin.ordinal()) {
				role = Admin;
			} else if (value == Creator.ordinal()) {
				role = Creator;
			}
			return role;
		}
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@Override
	public String getJoinedOn() {
		return joinedOn;
	}

	/**
	 * Returns null when no join time is set or when it does not parse with the shared date format.
	 */
	public Date getJoinedDate() {
		String joinedOn = getJoinedOn();
		if (joinedOn == null) {
			return null;
		}
		DateFormat formatter = ElvavoStringUtils.getDateFormat();
		Date joinDate = null;

		try {
			joinDate = formatter.parse(joinedOn);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return joinDate;
	}

	public void setJoinedOn(String joinedOn) {
		this.joinedOn = joinedOn;
	}
}
