package com.elvavo.chat;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * A Class represent the information of a group
 */
public class GroupInfo {
    private static final String TAG =
            GroupInfo.class.getSimpleName();

    private String id;
    private String createdOn;
    private String subject;
    private long version;

    private Set<ElvavoChatMember> members;
    private ElvavoChatMember owner = null;

    private Map<String, MessageElementFactory.GroupProperty> properties;

    public GroupInfo()
    {
        members = Sets.newHashSet();
        properties = Maps.newHashMap();
        // The version stays 0 until a version attribute is parsed or setVersion is called.
        version = 0;

    }

    /**
     * Writes id and createdOn only when set, then owner, members, subject and properties; only the
     * subject text goes through escapeXml.
     */
    public String toXmlString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<group");
        if (id != null) {
            builder.append(" id=\"").append(id).append("\"");
        }
        if (createdOn != null) {
            builder.append("createdOn=\"").append(createdOn).append("\"");
        }

        builder.append(">");
        if (owner != null) {
            builder.append(owner.toXml());
        }
        // Members and properties come from a HashSet and a HashMap, so their order in the output
        // is not fixed.
        for (ElvavoChatMember member : members) {
            builder.append(member.toXml());
        }

        if (subject != null) {
            builder.append("<subject>").append(ElvavoStringUtils.escapeXml(subject)).append("</subject>");
        }
        for (MessageElementFactory.GroupProperty prop : properties.values()) {
            builder.append(prop.toXml());
        }
        builder.append("</group>");
        return builder.toString();
    }

    /**
     * @return A set of ElvavoChatMember
     */
    public Set<ElvavoChatMember> getMembers() {
        // Returns the live set, so changes made through it change this group.
        return members;
    }

    /**
     * @param member the member to add
     */
    public void addMember(ElvavoChatMember member)
    {
        members.add(member);
    }

    /**
     * @return The ElvavoChatMember which own this group
     */
    public ElvavoChatMember getOwner() {
        return owner;
    }

    /**
     * @param owner
     * Set the owner
     */
    public void setOwner(ElvavoChatMember owner) {
        this.owner = owner;
    }

    /**
     * @return A collection of GroupProperty
     */
    public Collection<MessageElementFactory.GroupProperty> getProperties()
    {
        // A view of the map values; it reflects later putProperty calls.
        return properties.values();
    }

    /**
     * Put a GroupProperty into the properties map, keyed by its name
     * @param name
     * @param value
     * @param setOn
     */
    public void putProperty(String name, String value, String setOn)
    {
        // A property with a name already present replaces the earlier one.
        properties.put(name, new MessageElementFactory.GroupProperty(name, value, setOn));
    }

    /**
     * @return the id of this group
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id of this group
     */
    public void setId(String id) {
        this.id = id;
    }

    /** create GroupInfo instance by input XmlPullParser
     * *********************************************
     * @param parser is a XML DOC parser
     * @return result, or null if the parser is not at a group tag
     * @throws Exception
     */
    public static GroupInfo parse(XmlPullParser parser) throws Exception {
        // Expects the parser on a <group> start tag and returns null for any other tag; it reads
        // up to the matching </group> or the document end and leaves the parser there.
        GroupInfo ginfo = null;
        if (parser.getName().equals("group")) {
            ginfo = new GroupInfo();
            while (true) {
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    switch (name) {
                        case "group":
                            String idStr = parser.getAttributeValue(null, "id");
                            if (idStr != null) {
                                ginfo.setId(idStr);
                            }
                            // A version that is not a number is logged and skipped, so the version
                            // keeps its previous value.
                            String versionStr = parser.getAttributeValue(null, "version");
                            if (versionStr != null) {
                                try {
                                    ginfo.setVersion(Long.parseLong(versionStr));
                                } catch (NumberFormatException ex) {
                                    ElvavoLog.error("Failed to parse group version : " + versionStr);
                                }
                            }
                            break;
                        case "member":
                        case "owner":
                            ElvavoChatMember member = ElvavoChatMember.parse(parser);
                            if (member != null) {
                                // "owner" and "member" share one parser; a second owner tag
                                // replaces the first.
                                if (name.equals("owner")) {
                                    ginfo.setOwner(member);
                                } else {
                                    ginfo.addMember(member);
                                }
                            }
                            break;
                        case "property":
                            String p_name = parser.getAttributeValue(null, "name");
                            String p_value = parser.getAttributeValue(null, "value");
                            String p_setOn = parser.getAttributeValue("", "setOn");
                            // nextText moves the parser to the property's end tag; the element
                            // text wins, and the value attribute is used only when that text is
                            // empty.
                            String p_next = parser.nextText();
                            if (p_next == null || p_next.isEmpty()) {
                                p_next = p_value;
                            }
                            ginfo.putProperty(p_name, p_next, p_setOn);
                            break;
                        case "subject":
                            // nextText leaves the parser on </subject>, so the end-tag check below
                            // sees that tag, not </group>.
                            ginfo.setSubject(parser.nextText());
                            break;
                        default:
                            ElvavoLog.errorTagged(TAG, "<group> NOT SUPPORTED XML TAG:" + name);
                            break;
                    }
                }
                // The event is read again here because nextText and member parsing may have moved
                // the parser; "group" is matched without regard to case.
                if (XmlPullParser.END_TAG == parser.getEventType()) {
                    if (parser
                            .getName()
                            .equalsIgnoreCase("group"))
                        break;
                } else if (XmlPullParser.END_DOCUMENT == eventType)
                    break;

                parser.next();
            }
        }
        return ginfo;
    }

    /**
     * @return the subject (alias name) of this group
     */
    public String getSubject() {
        return subject;
    }

    /*
     * set the subject (alias name) of this group
     * @param subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return the group version in long
     */
    public long getVersion() {
        return version;
    }

    /** set the group version in long
     * *********************************************
     * @param ver the group version
     * *********************************************
     */
    public void setVersion(long ver) {
        this.version = ver;
    }
}
