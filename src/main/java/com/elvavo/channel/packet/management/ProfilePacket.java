/*
 * Converts a user profile to and from a profile element, where each property is an attribute child
 * named by its name attribute and holding the value as text. buildXml walks the profile's property
 * names and skips null values. The static parse method reads from a profile start tag until the
 * matching end tag or the end of the document, storing each attribute into a fresh profile.
 */
package com.elvavo.channel.packet.management;

import android.util.Xml;

import com.elvavo.ElvavoLog;
import com.elvavo.type.UserProfile;

import java.io.IOException;
import java.io.StringWriter;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProfilePacket implements PacketExtension {
	/**
	 * Set by either constructor; parse fills the instance created by the no-arg constructor.
	 */
	UserProfile profile = null;

	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	public ProfilePacket() {
		profile = new UserProfile();
	}

	public ProfilePacket(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public String getElementName() {
		return "profile";
	}

	@Override
	public String getNamespace() {
		return "urn:elvavo:user:profile";
	}

	public UserProfile getProfile() {
		return profile;
	}

	public String buildXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {

			serializer.setOutput(stringWriter);
			serializer.startTag(getNamespace(), getElementName());

			for (String name : profile.getPropertyNames()) {
				String value = profile.getProperty(name);
				if (value != null) {
					serializer.startTag("", "attribute");
					serializer.attribute("", "name", name);
					serializer.text(value);
					serializer.endTag("", "attribute");
				}
			}

			serializer.endTag(getNamespace(), getElementName());
			serializer.flush();
		} catch (Exception ex) {
			ElvavoLog.error("ElvavoConnect", ex.getMessage(), ex);
		}
		return stringWriter.toString();
	}

	public static ProfilePacket parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// <profile>
		// <attribute name="nickname">...</attribute>
		// <attribute name="gender">...</attribute>
		// </profile>

		ProfilePacket profilePacket;
		// The parser must be positioned on the profile start tag; any other tag is logged and
		// yields null.
		String tagName = parser.getName();
		String value;
		String attrName;
		if ("profile".equals(tagName)) {
			profilePacket = new ProfilePacket();
			while (true) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("attribute".equals(parser.getName())) {
						attrName = parser.getAttributeValue("", "name");
						// nextText leaves the parser on the attribute's end tag, so the check
						// below sees a tag other than profile and the loop moves on.
						value = parser.nextText();

						profilePacket.profile.setProperty(attrName, value);
					}
				}

				int eventType = parser.getEventType();

				if (eventType == XmlPullParser.END_TAG) {
					// The closing name is matched case-insensitively, while the opening check
					// above is case-sensitive.
					if ("profile".equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				parser.next();
			}
		} else {
			ElvavoLog.error("Cannot parser tag:" + tagName);
			profilePacket = null;
		}
		return profilePacket;
	}

}
