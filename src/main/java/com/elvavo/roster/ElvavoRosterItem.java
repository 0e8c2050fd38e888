/*
 * Models one roster entry and writes it as an <item> element. The contacts attached to the entry
 * are written as child elements by RosterContact.toXmlBody, and an optional profile is appended
 * last. RosterContact and its three subclasses keep each contact's fields in the name/value map
 * inherited from DefaultPacketExtension. parseContact picks the subclass from the tag the parser
 * stands on, through ContactType.parse, and fills that map from the child elements. ResultSetPage
 * is a separate result set element that carries a count.
 */
package com.elvavo.roster;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.management.ProfilePacket;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Callers set the public fields directly, and toXML delegates to buildItemXml, which writes only
 * some of them.
 */
public class ElvavoRosterItem implements PacketExtension {

	/**
	 * Constant names are written as they are into the subscription attribute, e.g. both gives
	 * subscription="both".
	 */
	public static enum Subscription {
		none, to, from, both,
		remove,
	}

	public String jid;
	public Subscription subscriptionType;
	public String name;
	public String displayName;
	public String remark;
	public String photoUrl;
	public SocialUserType userType;
	public SocialNetworkType socialNetworkType;
	public ProfilePacket elvavoProfile;
	/**
	 * Both collections start empty rather than null, so addGroup works on a fresh item; groups is
	 * never written into the XML.
	 */
	public Set<String> groups = new HashSet<String>();
	public Collection<RosterContact> contacts = new HashSet<RosterContact>();
	public String order = null;
	/** The roster's ask attribute (a pending subscription request). */
	public String itemStatus;
	/** The contact's status text. */
	public String statusText;

	public boolean verified = false;
	/**
	 * Set only through setAdditional; it is always written as the isAdditional child and is false
	 * by default.
	 */
	private boolean additional;
	/**
	 * Source:
	 * Defined from where the item are found
	 */
	public ElvavoRosterSource source;

	public ElvavoRosterItem() {

	}

	@Override
	public String getElementName() {
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}
	
	@Override
	public CharSequence toXML() {
		return buildItemXml();
	}

	/**
	 * Writes the escaped jid, type only when userType is set, and verified and subscription as
	 * attributes, then isAdditional, each contact and the profile. name, displayName, remark,
	 * photoUrl, groups and order are not written. Example: jid a@b, no type, unverified,
	 * subscription both, no contacts or profile gives <item jid="a@b" verified="false"
	 * subscription="both"><isAdditional>false</isAdditional></item>.
	 */
	public String buildItemXml () {
		StringBuilder xml = new StringBuilder();
		xml.append("<item ");
		xml.append("jid=\"").append(StringUtils.escapeForXML(this.jid)).append("\"");
		if (userType != null)
			xml.append(" type=\"" + this.userType.name() + "\"");
		xml.append(" verified=\"" + this.verified + "\"");

		// StringBuilder.append of a null subscriptionType writes the text null; enum names are
		// appended without escaping.
		xml.append(" subscription=\"").append(subscriptionType).append("\"");
		xml.append(">");
		xml.append("<isAdditional>").append(String.valueOf(this.additional)).append("</isAdditional>");
		if (contacts != null) {
			for (RosterContact contact : contacts) {
				xml.append(contact.toXmlBody());
			}
		}
		
		if (elvavoProfile != null)
			xml.append(this.elvavoProfile.buildXml());
		
		xml.append("</item>");
		
		return xml.toString();
	}

	public void setAdditional(boolean isAdditional) {
		additional = isAdditional;
	}

	public void addGroup(String group) {
		groups.add(group);
	}

	public static class ResultSetPage extends DefaultPacketExtension {

		/**
		 * Constructs an empty result set page.
		 */
		public ResultSetPage() {
			// Values added through setValue become child elements of this set element.
			super("set", "http://jabber.org/protocol/rsm");
		}

		public void setCount(int maxCount) {
			// Stored as the count value, e.g. setCount(50) gives a count child holding 50.
			setValue("count", String.valueOf(maxCount));
		}

	}
	/**
	 * It represents native phone contact which don't depend on specific origin
	 * (such as Facebook).
	 *
	 */
	public static class RosterNativeContact extends RosterContact {

		public RosterNativeContact() {
			super(ContactType.NativeContactType);
		}

		/**
		 * @return An unique native contact identifier.
		 */
		@Nonnull
		public String getContactId() {
			// Taken from the uid attribute when built by parseContact, otherwise the RosterContact
			// default.
			return contactId;
		}

		/**
		 * @return A non-normalized phone number.
		 */
		public String getPhoneNumber() {
			return getValue("phoneNumber");
		}

		/**
		 * @return A normalized phone number.
		 */
		public String getE164Number() {
			return getValue("normalizedPhoneNumber");
		}
	}

	/**
	 * Natively by ELVAVO
	 */
	public static class RosterElvavoContact extends RosterContact {

		public RosterElvavoContact() {
			super(ContactType.ElvavoContactType);
		}

		/**
		 * @return A non-normalized phone number.
		 */
		public String getPhoneNumber() {
			return getValue("phoneNumber");
		}

		/**
		 * @return A normalized phone number.
		 */
		public String getE164Number() {
			return getValue("normalizedPhoneNumber");
		}
	}

	/**
	 * Social contact such as Facebook
	 *
	 */
	public static class SocialContact extends RosterContact {

		public SocialContact() {
			super(ContactType.SocialContactType);
		}

		/**
		 * Taken from the socialId attribute when built by parseContact.
		 */
		public String getSocialId() {
			return contactId;
		}

		public String getFirstNameOrFullName() {
			return getValue("firstNameOrFullName");
		}

		public String getLastName() {
			return getValue("lastName");
		}

		public String getMiddleName() {
			return getValue("middleName");
		}

		public String getSex() {
			return getValue("sex");
		}

		public String getProfileUrl() {
			return getValue("profileUrl");
		}

		public String getPictureSquareUrl() {
			return getValue("pictureSquareUrl");
		}

		public String getCoverSource() {
			return getValue("coverSource");
		}

		public String getEmail() {
			return getValue("email");
		}
	}

	/**
	 * Subclasses only choose the ContactType; the element name comes from it and the namespace is
	 * null.
	 */
	public static abstract class RosterContact extends DefaultPacketExtension {

		public String contactId = "-1";// NULL NUMBER
		private final ContactType contactType;

		public RosterContact(ContactType type) {
			super(type.getXmlElementName(), null);
			this.contactType = type;
		}

		@Override
		public CharSequence toXML() {
			return toXmlBody();
		}
		
		/**
		 * The contactId goes into an attribute named after the ContactType constant, e.g. a native
		 * contact with id 7 and no values gives <nativeContact
		 * NativeContactType="7"></nativeContact>.
		 */
		public String toXmlBody() {
			StringBuilder b = new StringBuilder();
			b.append("<").append(this.getElementName());
			b.append(String.format(" %s=\"", this.getContactType()));
			b.append(StringUtils.escapeForXML(contactId)).append("\">");
			// One child element per stored name, with its text escaped, e.g. phoneNumber "1<2"
			// becomes <phoneNumber>1&lt;2</phoneNumber>.
			for (String key : getNames()) {
				String value = getValue(key);
				b.append("<").append(key).append(">");
				b.append(StringUtils.escapeForXML(value));
				b.append("</").append(key).append(">");
			}
			b.append("</").append(this.getElementName()).append(">");

			return b.toString();
		}
		
		public ContactType getContactType() {
			return contactType;
		}
		
		/**
		 * The parser must stand on a contact's start tag, and an unknown tag name returns null.
		 * Example: <socialContact socialId="42"><email>x@y</email></socialContact> gives a
		 * SocialContact with contactId 42 and value email=x@y, with the parser left on the closing
		 * tag.
		 */
		public static RosterContact parseContact(XmlPullParser parser) throws XmlPullParserException, IOException {

			RosterContact contact = null;
			String tagName = parser.getName();

			ContactType contactType = ContactType.parse(tagName);

			if (contactType == null) {
				ElvavoLog.error("Cannot parse xml tag:" + tagName);
				return null;
			}

            switch (contactType) {
                case ElvavoContactType:
                    contact = new RosterElvavoContact();
                    // ElvavoContact ids are not read from the XML and stay null.
                    contact.contactId = null;
                    break;

                case SocialContactType:
                    contact = new SocialContact();
                    // The attribute is read with an empty namespace; if it is absent, contactId
                    // becomes null instead of the -1 default.
                    contact.contactId = parser.getAttributeValue("", "socialId");
                    break;

                case NativeContactType:
                    contact = new RosterNativeContact();
                    contact.contactId = parser.getAttributeValue("", "uid");
                    break;

                default:
                    return null;
            }

			// Read child elements as values until the contact's end tag or the end of the document
			do {

				// On the first pass next() moves off the contact's own start tag; text and other
				// events between children are skipped.
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String key = parser.getName();
					// nextText leaves the parser on the child's end tag, which the name check
					// below passes over because it differs from tagName; a child holding nested
					// elements makes nextText throw.
					String value = parser.nextText();
					if(key != null && value != null)
						contact.setValue(key, value);
				}

				eventType = parser.getEventType();

				if (eventType == XmlPullParser.END_TAG) {
					if (tagName.equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// A truncated document ends the loop, and the values read so far are returned.
					break;
				}

			} while (true);

			return contact;
		}

		public static enum ContactType {

			NativeContactType("nativeContact"), SocialContactType("socialContact"), ElvavoContactType("elvavoContact");

			private final String mXMLElementName;

			private ContactType(String xmlElementName) {
				mXMLElementName = xmlElementName;
			}

			public String getXmlElementName() {
				return mXMLElementName;
			}

			/**
			 * Matches the element name exactly and case-sensitively; null or any other string
			 * gives null.
			 */
			public static ContactType parse(@Nullable String string) {
				ContactType type = null;
				if (string != null) {
					if (string.equals(NativeContactType.getXmlElementName())) {
						type = NativeContactType;
					} else if (string.equals(SocialContactType.getXmlElementName())) {
						type = SocialContactType;
					} else if (string.equals(ElvavoContactType.getXmlElementName())) {
						type = ElvavoContactType;
					}
				}
				return type;
			}

		}
	}
}
