/*
 * Parses roster IQ results into a RosterQuery that holds ElvavoRosterItem entries. parseIQ walks
 * the pull parser from a query element, or from a standalone profile element, and copies query
 * attributes onto the RosterQuery. It hands each item element to parseItem, which reads the item's
 * attributes and child elements up to the matching item end tag. The query-level social network,
 * social id and source are then copied onto each parsed item. register() shares one lazily created
 * instance between two element and namespace pairs.
 */
package com.elvavo.channel.provider;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.management.ProfilePacket;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.roster.ElvavoRosterItem;
import com.elvavo.roster.ElvavoRosterItem.ResultSetPage;
import com.elvavo.roster.ElvavoRosterItem.RosterContact;
import com.elvavo.roster.ElvavoRosterItem.RosterContact.ContactType;
import com.elvavo.roster.ElvavoRosterItem.RosterElvavoContact;
import com.elvavo.roster.ElvavoRosterItem.RosterNativeContact;
import com.elvavo.roster.ElvavoRosterItem.Subscription;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.roster.RosterQuery;

import java.io.IOException;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RosterIqProvider implements org.jivesoftware.smack.provider.IQProvider {
    private static RosterIqProvider instance = null;

    /**
     * Both pairs get the same instance, so parseIQ(...) must accept either a query or a standalone
     * profile as its top element.
     */
    public static void register() {
        org.jivesoftware.smack.provider.ProviderManager.addIQProvider("query", "jabber:iq:roster", getInstance());
        org.jivesoftware.smack.provider.ProviderManager.addIQProvider("profile", "urn:elvavo:user:profile", getInstance());
    }

    public static RosterIqProvider getInstance() {
        if (instance == null) {
            instance = new RosterIqProvider();
        }

        return instance;
    }

    /**
     * Loops over parser events, creating the item at the item start tag and filling it from later
     * child elements. It stops at the item end tag or at end of document, leaving the parser on
     * that event, and returns null if no item start tag came before stopping.
     */
    public ElvavoRosterItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        String elementName;

        ElvavoRosterItem item = null;
        do {
            eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                elementName = parser.getName();
                if (elementName.equals("item")) {
                    item = new ElvavoRosterItem();
                    String jid = parser.getAttributeValue("", "jid");
                    String name = parser.getAttributeValue("", "name");
                    String source = parser.getAttributeValue("", "source");
                    item.jid = jid;
                    item.name = name;
                    if (source != null) {
                        try {
                            // An unknown source value is logged and leaves item.source unset, so
                            // the rest of the item is still parsed.
                            item.source = ElvavoRosterSource.valueOf(source.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
                        }
                    }

                    String ask = parser.getAttributeValue("", "ask");
                    item.itemStatus = ask;

                    String subscription = parser.getAttributeValue("", "subscription");
                    if (subscription == null) {
                        // A missing subscription falls back to none, but an unrecognised value is
                        // not caught here, unlike source, and aborts the whole parse.
                        subscription = "none";
                    }
                    item.subscriptionType = Subscription.valueOf(subscription);

                    String verified = parser.getAttributeValue("", "verified");
                    if (verified != null) {
                        item.verified = Boolean.parseBoolean(verified);
                    }

                    String type = parser.getAttributeValue("", "type");
                    if (type != null) {
                        // The type attribute is not case-adjusted, so it must match exactly what
                        // SocialUserType.valueOf accepts; any other value throws out of the parse.
                        item.userType = SocialUserType.valueOf(type);
                    }
                    String order = parser.getAttributeValue("", "order");
                    item.order = order;
                }
                // Child elements are only handled once an item exists, so elements met before the
                // item start tag are skipped.
                if (null != item) {
                    if (ContactType.ElvavoContactType.getXmlElementName().equals(elementName)
                            || ContactType.NativeContactType.getXmlElementName().equals(elementName) || ContactType.SocialContactType.getXmlElementName().equals(elementName)) {

                        RosterContact contact = RosterContact.parseContact(parser);
                        if (contact != null) {
                            // Net effect: at most one Elvavo contact, kept only when it arrives
                            // first; a native contact removes it; other contacts are always
                            // appended. Elvavo then native leaves only the native one.
                            if (contact instanceof RosterElvavoContact) {
                                // A Elvavo contact is only kept when no other contact is known yet
                                if (0 == item.contacts.size()) {
                                    item.contacts.add(contact);
                                }
                            } else if (contact instanceof RosterNativeContact) {
                                // A native contact replaces any Elvavo contacts already added
                                if (item.contacts.size() > 0) {
                                    Collection<RosterElvavoContact> elvavoContacts = Sets.newHashSet();

                                    // Find out ELVAVO contacts and drop them
                                    for (RosterContact cnt : item.contacts) {
                                        if (cnt instanceof RosterElvavoContact) {
                                            elvavoContacts.add((RosterElvavoContact) cnt);
                                        }
                                    }
                                    if (elvavoContacts.size() > 0) {
                                        ElvavoLog.debug(item.jid + " - dropped RosterElvavoContact: " + elvavoContacts.size());
                                        // Removal happens after the scan so the contact list is
                                        // not modified while it is being iterated.
                                        item.contacts.removeAll(elvavoContacts);
                                    }
                                }
                                item.contacts.add(contact);
                            } else {
                                item.contacts.add(contact);
                            }
                        }
                    } else if (elementName.equals("isAdditional")) {
                        // nextText leaves the parser on this element's end tag, so the end-tag
                        // check below sees isAdditional rather than item and the loop continues.
                        String c = parser.nextText();
                        if (null != c) {
                            item.setAdditional(Boolean.parseBoolean(c));
                        }
                    } else if (elementName.equals("group")) {
                        String c = parser.nextText();
                        // Blank or whitespace-only group names are ignored; a non-blank name is
                        // added untrimmed.
                        if (null != c && c.trim().length() > 0) {
                            item.addGroup(c);
                        }
                    } else if (elementName.equalsIgnoreCase("status")) {
                        String c = parser.nextText();
                        if (c != null && c.trim().length() > 0) {
                            // Blank status text keeps any earlier statusText instead of clearing
                            // it.
                            item.statusText = c;
                        }
                    } else if (elementName.equals("profile")) {
                        item.elvavoProfile = ProfilePacket.parse(parser);
                    }

                }
            }
            // The event type is read again because nextText or a nested parser may have moved the
            // parser onto an end tag during this pass.
            eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                elementName = parser.getName();
                if (elementName.equals("item")) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            // Advances one event per pass; after nextText this steps past the child's end tag.
            parser.next();
        } while (true);

        return item;
    }

    /**
     * Stops at the end tag of query or profile, or at end of document. A profile element inside an
     * item never reaches this loop, because parseItem keeps reading until the item end tag. Since
     * item keeps the last parsed item, only a profile met before any item becomes its own roster
     * item.
     */
    @Override
    public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser parser) throws Exception {
        RosterQuery roster = new RosterQuery();
        int eventType;
        String elementName;
        ElvavoRosterItem item = null;
        do {
            eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                elementName = parser.getName();
                if (elementName.equals("query")) {
                    // Attributes here are looked up with a null namespace, while parseItem uses
                    // the empty string.
                    String version = parser.getAttributeValue(null, "ver");
                    roster.setVersion(version);
                    String source = parser.getAttributeValue(null, "source");
                    roster.setSource(source);

                    String extended = parser.getAttributeValue(null, "extendedDetails");
                    // Boolean.parseBoolean returns false for a missing attribute, so extended
                    // details default to off.
                    roster.setExtendedDetails(Boolean.parseBoolean(extended));

                    String socialType = parser.getAttributeValue(null, "socialType");
                    if (socialType != null) {
                        // socialType is upper-cased before lookup, for example twitter becomes
                        // TWITTER, but an unknown value throws out of parseIQ.
                        roster.socialNetworkType = SocialNetworkType.valueOf(socialType.toUpperCase());
                    }
                    roster.socialId = parser.getAttributeValue(null, "socialId");
                } else if (elementName.equals("item")) {
                    // parseItem returns with the parser on the item end tag, so the end-tag check
                    // below continues the loop instead of stopping at query.
                    item = parseItem(parser);

                    // Every item gets the query's social network type, and displayName takes the
                    // query's socialId, which is null when the query has no socialId attribute.
                    item.socialNetworkType = roster.socialNetworkType;
                    item.displayName = roster.socialId;

                    if (roster.source != null) {
                        // A query-level source replaces any source read from the item's own
                        // attribute, and an unknown value is not caught here as it is in
                        // parseItem.
                        item.source = ElvavoRosterSource.valueOf(roster.source.toUpperCase());
                    }
                    roster.addItem(item);
                } else if (elementName.equals("set")) {
                    ResultSetPage result = new ResultSetPage();
                    // nextTag moves to the first child of set, and only a count child at that
                    // position is read.
                    parser.nextTag();
                    if ("count".equalsIgnoreCase(parser.getName())) {
                        result.setCount(Integer.parseInt(parser.nextText()));
                    }
                } else if (elementName.equals("profile")) {
                    if (null == item) {
                        // A standalone profile is turned into a roster item
                        item = new ElvavoRosterItem();
                        item.elvavoProfile = ProfilePacket.parse(parser);
                        roster.addItem(item);
                        // A profile-only result carries no roster version, even if one was set
                        // earlier.
                        roster.setVersion(null);
                    }
                }
            }
            eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                elementName = parser.getName();
                if (elementName.equals("query") || elementName.equals("profile")) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        } while (true);

        return roster;
    }
}
