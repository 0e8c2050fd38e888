/*
 * Turns the extension elements found in incoming message packets into typed element objects for
 * Smack. register() adds one shared instance as the extension provider for every
 * MessageElementType name and namespace pair, so Smack hands each such element to parseExtension
 * with the parser on its start tag. parseExtension maps the tag name and namespace back to a
 * MessageElementType and switches on it. Simple elements are read at once from attributes or text,
 * while nested ones are walked event by event until their own end tag or the document end. The
 * built element is returned to Smack, or null when a branch builds nothing.
 */
package com.elvavo.channel.provider;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.GroupInfo;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.MessageElementFactory.ChatStateElement;
import com.elvavo.chat.MessageElementFactory.DelayElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedDataElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedFileElement;
import com.elvavo.chat.MessageElementFactory.EphemeralElement;
import com.elvavo.chat.MessageElementFactory.Event;
import com.elvavo.chat.MessageElementFactory.Event.EventType;
import com.elvavo.chat.MessageElementFactory.FeatureElement;
import com.elvavo.chat.MessageElementFactory.GenericElement;
import com.elvavo.chat.MessageElementFactory.GeolocElement;
import com.elvavo.chat.MessageElementFactory.GroupErrorElement;
import com.elvavo.chat.MessageElementFactory.GroupJoinedElement;
import com.elvavo.chat.MessageElementFactory.GroupLeftElement;
import com.elvavo.chat.MessageElementFactory.GroupPropertiesElement;
import com.elvavo.chat.MessageElementFactory.GroupRolesElement;
import com.elvavo.chat.MessageElementFactory.GroupVersionElement;
import com.elvavo.chat.MessageElementFactory.ItunesResource;
import com.elvavo.chat.MessageElementFactory.MessageAddresses;
import com.elvavo.chat.MessageElementFactory.MessageAddresses.Type;
import com.elvavo.chat.MessageElementFactory.MessageThemeElement;
import com.elvavo.chat.MessageElementFactory.ReceiptElement;
import com.elvavo.chat.MessageElementFactory.TagsElement;
import com.elvavo.chat.MessageElementFactory.UnsupportedElement;
import com.elvavo.chat.MessageElementFactory.XmppNickElement;
import com.elvavo.chat.MessageElementFactory.YoukuResource;
import com.elvavo.chat.MessageElementFactory.YoutubeResource;
import com.elvavo.chat.MessageElementType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoMessageProvider implements PacketExtensionProvider {
    /**
     * Lazily created single provider, shared by every registration made in register().
     */
    private static ElvavoMessageProvider instance = null;

    /**
     * Each loop pass registers the same instance under a different element name and namespace, so
     * one parseExtension handles them all; it has to run before packets carrying these elements
     * are parsed.
     */
    public static void register() {
        for (final MessageElementType messageElementType : MessageElementType.values()) {
            ProviderManager.addExtensionProvider(messageElementType.getName(), messageElementType.getNamespace(), ElvavoMessageProvider.getInstance());
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ElvavoMessageProvider getInstance() {
        if (instance == null) {
            instance = new ElvavoMessageProvider();
        }
        return instance;
    }

    /**
     * Reads one extension element, starting on its start tag. mme holds the result and stays null
     * unless a branch assigns it, so the default case and an EVENT without a profile node return
     * null. Branches that read text or children move the parser on, either through nextText or
     * through a loop that stops at the element's end tag or at the document end. Branches that
     * read only attributes leave the parser on the start tag.
     */
    @Override
    public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {

        PacketExtension mme = null;

        String name = parser.getName();
        String namespace = parser.getNamespace();

        // The switch below depends entirely on this lookup; a type with no case of its own falls
        // to default and yields null.
        final MessageElementType elementType = MessageElementType.fromString(name, namespace);

        switch (elementType) {
            case TAGS: {
                TagsElement tagsElement = new TagsElement(name, namespace);

                mme = tagsElement;

                // nextText returns the element's text and leaves the parser on its end tag.
                tagsElement.setTags(parser.nextText());
                break;
            }

            case SERVER_RECEIPT:
            case CLIENT_RECEIPT:
            case DISPLAYED_RECEIPT: {

                // Only the id attribute is kept; no content is read, so the parser stays on the
                // start tag.
                final String id = parser.getAttributeValue(null, "id");

                mme = new GenericElement(name, namespace, id);
                break;
            }

            case SMS_RECEIPT: {
                // SMS receipts are parsed by ReceiptElement itself, starting from the current
                // parser position.
                mme = ReceiptElement.parseReceipt(parser);
                break;
            }

            case SERVER_REQUEST:
            case CLIENT_REQUEST: {
                // Requests carry no id, so the element holds only its name and namespace.
                mme = new GenericElement(name, namespace, null);
                break;
            }

            case ELVAVO_IDENTITY: {
                // Both attributes are read before nextText, because nextText moves the parser off
                // the start tag and the attributes could no longer be read after that.
                mme = new IdentityElement();

                ((IdentityElement) mme).setId(parser.getAttributeValue(null, "id"));
                ((IdentityElement) mme).setTypeByName(parser.getAttributeValue(null, "type"));
                ((IdentityElement) mme).setText(parser.nextText());
                break;
            }

            case ELVAVO_ADDRESSES: {

                MessageAddresses addresses = new MessageAddresses();

                mme = addresses;

                // safeguard for empty "addresses" tag
                while (true) {

                    // The first pass sees the addresses start tag itself, which matches no branch;
                    // each later address tag adds its type, converted by Type.fromString, and its
                    // jid. Start names match case-sensitively, while the closing addresses tag
                    // matches ignoring case.
                    int eventType = parser.getEventType();

                    // element begins!
                    if (XmlPullParser.START_TAG == eventType) {

                        if (parser.getName().equals("address")) {

                            String addressType = parser.getAttributeValue(null, "type");
                            String address = parser.getAttributeValue(null, "jid");

                            addresses.addAddress(Type.fromString(addressType), address);
                        }
                    } else if (XmlPullParser.END_TAG == eventType) {

                        if (parser.getName().equalsIgnoreCase("addresses")) {
                            break;
                        }
                    }

                    // The parser advances only after the checks, which is what lets the opening
                    // tag be inspected on the first pass.
                    parser.next();
                }

                break;

            }

            case XMPP_DELAY: {

                DelayElement delayElement = new DelayElement();

                mme = delayElement;

                // Only the stamp attribute is stored, as the raw string; no date parsing happens
                // here.
                delayElement.setStamp(parser.getAttributeValue(null, "stamp"));

                break;
            }

            case MESSAGE_THEME: {
                MessageThemeElement messageThemeElement = new MessageThemeElement();

                mme = messageThemeElement;

                messageThemeElement.setTheme(parser.nextText());
                break;
            }

            case CHATSTATES_ACTIVE:
            case CHATSTATES_COMPOSING:
            case CHATSTATES_PAUSED:
            case CHATSTATES_INACTIVE:
            case CHATSTATES_GONE:
                // All five chat states share one element class that keeps the tag name, so the
                // states are told apart by name; no content is read.
                mme = new ChatStateElement(name, namespace);
                break;

            case GROUP_JOINED: {

                GroupJoinedElement groupJoinedElement = new GroupJoinedElement();

                mme = groupJoinedElement;

                // safeguard for empty group joined tag
                while (true) {

                    // Advancing before the checks skips the joined start tag itself, unlike the
                    // addresses loop, which inspects the current event first.
                    parser.next();

                    int eventType = parser.getEventType();

                    if (XmlPullParser.START_TAG == eventType) {

                        String sElement = parser.getName();

                        switch (sElement) {

                            case "member":
                                // Member and group parsing is delegated to those classes; a null
                                // result is dropped rather than added.
                                ElvavoChatMember elvavoChatMember = ElvavoChatMember.parse(parser);
                                if (elvavoChatMember != null) {
                                    groupJoinedElement.addMember(elvavoChatMember);
                                }
                                break;
                            case "group":
                                GroupInfo groupInfo = GroupInfo.parse(parser);
                                if (groupInfo != null) {
                                    groupJoinedElement.addChatRoom(groupInfo);
                                }
                                break;
                            default:
                                // Unknown children are only logged, and the loop keeps walking
                                // through their nested events one at a time, so their contents are
                                // skipped.
                                ElvavoLog.error("ElvavoMessageProvider", "<joined> NOT SUPPORTED XML TAG:" + sElement);
                                break;
                        }

                    } else if (XmlPullParser.END_TAG == eventType) {

                        if (parser.getName().equalsIgnoreCase("joined")) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        // Stopping on the document end lets the loop finish even if the closing
                        // tag never arrives.
                        break;
                    }

                }
                break;

            }

            case GROUP_LEFT: {

                GroupLeftElement groupLeftElement = new GroupLeftElement();

                mme = groupLeftElement;

                // safe guard for empty group left tag
                while (true) {

                    parser.next();

                    int eventType = parser.getEventType();

                    if (XmlPullParser.START_TAG == eventType) {

                        String sElement = parser.getName();

                        switch (sElement) {
                            case "member":
                                // Only member children are recognised here; every other child name
                                // is logged and walked past.
                                ElvavoChatMember elvavoChatMember = ElvavoChatMember.parse(parser);
                                if (elvavoChatMember != null) {
                                    groupLeftElement.addMember(elvavoChatMember);
                                }
                                break;
                            default:
                                ElvavoLog.error("ElvavoMessageProvider", "<left> NOT SUPPORTED XML TAG: " + sElement);
                                break;

                        }

                    } else if (XmlPullParser.END_TAG == eventType) {

                        if (parser.getName().equalsIgnoreCase("left")) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                }

                break;
            }

            case GROUP_PROPERTIES: {

                final GroupPropertiesElement propertiesE = new GroupPropertiesElement();

                // safeguard empty properties
                while (true) {

                    int eventType = parser.getEventType();

                    if (XmlPullParser.START_TAG == eventType) {

                        String sElement = parser.getName();

                        if (sElement.equals("property")) {

                            // The attributes are read before nextText moves the parser to the
                            // property end tag; that end tag does not match properties, so the
                            // loop then advances past it.
                            String sName = parser.getAttributeValue(null, "name");
                            String sValue = parser.getAttributeValue(null, "value");
                            String sSetBy = parser.getAttributeValue("", "setOn");
                            String text = parser.nextText();

                            // Non-empty body text wins over the value attribute: value="a" with
                            // body "b" stores "b", while an empty or self-closing property keeps
                            // "a".
                            sValue = (text != null && !text.isEmpty()) ? text : sValue;

                            propertiesE.addProperty(sName, sValue, sSetBy);

                        } else {
                            ElvavoLog.error("ElvavoMessageProvider", "<properties> NOT SUPPORTED XML TAG:" + sElement);
                        }

                    } else if (XmlPullParser.END_TAG == parser.getEventType()) {

                        if (parser.getName().equalsIgnoreCase("properties")) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }

                // The element is assigned only after the loop, so it is returned even when no
                // property was found.
                mme = propertiesE;
                break;

            }

            case GROUP_ROLES: {

                GroupRolesElement groupRolesElement = new GroupRolesElement();

                mme = groupRolesElement;

                // safe guard for empty roles tag
                while (true) {

                    // As with joined, advancing first skips the roles start tag the parser starts
                    // on.
                    parser.next();

                    int eventType = parser.getEventType();

                    if (eventType == XmlPullParser.START_TAG) {

                        String sElement = parser.getName();

                        if (sElement.equals("member")) {
                            ElvavoChatMember elvavoChatMember = ElvavoChatMember.parse(parser);
                            if (elvavoChatMember != null) {
                                // Each parsed member is stored as a role entry; a null result is
                                // dropped.
                                groupRolesElement.addRole(elvavoChatMember);
                            }
                        } else {
                            ElvavoLog.error("ElvavoMessageProvider", "<roles> NOT SUPPORTED XML TAG: " + sElement);
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {

                        if (parser.getName().equalsIgnoreCase("roles")) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }
                }
                break;
            }

            case GROUP_ERROR:
                GroupErrorElement groupErrorElement=new GroupErrorElement();
                mme=groupErrorElement;

                // Scans every attribute by index and keeps only the value named code; if that
                // attribute is absent, setCode is never called.
                int attrCount  = parser.getAttributeCount();
                for (int i = 0 ; i <attrCount ; i++) {
                    if ("code".equals(parser.getAttributeName(i))){
                        groupErrorElement.setCode(parser.getAttributeValue(i));
                    }
                }

                String errorText = null;

                try {
                    // nextText throws when the element holds child elements instead of plain text;
                    // the exception is swallowed and errorText stays null.
                    errorText = parser.nextText();
                }
                catch (Exception e){}

                // TextUtils.isEmpty is true for both null and "", so the message is set only when
                // there is actual text.
                if(!TextUtils.isEmpty(errorText)){
                    groupErrorElement.setMessage(errorText);
                }

                break;

            case GROUP: {
                GroupVersionElement groupVersionElement = new GroupVersionElement();
                mme = groupVersionElement;
                // A missing version attribute leaves the version unset. A value such as "42"
                // becomes 42L, and a non-numeric value is logged instead of thrown.
                String attributeValue = parser.getAttributeValue(null, "version");

                if (attributeValue != null) {
                    try {
                        groupVersionElement.setVersion(Long.parseLong(attributeValue));
                    } catch (NumberFormatException e) {
                        ElvavoLog.error("Failed to parse group extension's version attribute!");
                    }
                }
                break;
            }

            case EMBEDDED_DATA: {

                EmbeddedDataElement embeddedDataElement = null;

                while (true) {

                    // The parser starts on the embedded-data start tag, so the first pass builds
                    // the element. nextText then moves to the matching end tag, and the same pass
                    // breaks out below.
                    if (XmlPullParser.START_TAG == parser.getEventType()) {
                        if (parser.getName().equals(MessageElementType.EMBEDDED_DATA.getName())) {

                            // attributes are only available while positioned on the start tag
                            String cid = parser.getAttributeValue(null, "cid");
                            String maxAge = parser.getAttributeValue(null, "max-age");
                            String dataType = parser.getAttributeValue(null, "type");

                            embeddedDataElement = new EmbeddedDataElement(parser.nextText());

                            mme = embeddedDataElement;

                            embeddedDataElement.setCid(cid);
                            embeddedDataElement.setMaxAge(maxAge);
                            embeddedDataElement.setType(dataType);
                        }
                    }

                    int eventType = parser.getEventType();

                    if (XmlPullParser.END_TAG == eventType) {
                        if (parser.getName().equalsIgnoreCase(MessageElementType.EMBEDDED_DATA.getName())) {
                            break;
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }

                break;
            }

            case EMBEDDED_FILE: {

                EmbeddedFileElement embeddedFileElement = new EmbeddedFileElement();

                mme = embeddedFileElement;

                while (true) {

                    if (XmlPullParser.START_TAG == parser.getEventType()) {

                        // The attributes come from the outer start tag, while a child url element
                        // supplies the address through its text.
                        String tag = parser.getName();

                        if (tag.equals(MessageElementType.EMBEDDED_FILE.getName())) {

                            embeddedFileElement.name = parser.getAttributeValue(null, "name");
                            // The name is unescaped after it is read, so escaped characters in it
                            // are stored as plain text.
                            embeddedFileElement.name = ElvavoStringUtils.unescapeXml(embeddedFileElement.name);

                            embeddedFileElement.mimeType = parser.getAttributeValue(null, "mime-type");

                            embeddedFileElement.thumbnailCid = parser.getAttributeValue(null, "thumbnail_cid");

                            String sSize = parser.getAttributeValue(null, "size");

                            // size and duration are parsed only when present. A non-numeric value
                            // throws NumberFormatException out of parseExtension, and an absent
                            // one leaves the field at its default.
                            if (sSize != null) {
                                embeddedFileElement.size = Long.parseLong(sSize);
                            }

                            String duration = parser.getAttributeValue(null, "duration");

                            if (duration != null) {
                                embeddedFileElement.duration = Float.parseFloat(duration);
                            }

                            // Creation date and expiry are kept as the raw attribute strings.
                            embeddedFileElement.creationDate = parser.getAttributeValue(null, "date");
                            embeddedFileElement.expiration = parser.getAttributeValue(null, "expires");

                        } else if (tag.equals("url")) {
                            embeddedFileElement.url = parser.nextText();
                        }
                    }

                    int eventType = parser.getEventType();

                    if (XmlPullParser.END_TAG == eventType) {
                        if (parser.getName().equalsIgnoreCase(MessageElementType.EMBEDDED_FILE.getName())) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }
                break;

            }

            case XMPP_GEOLOC: {

                // -1 marks a coordinate that was absent or had empty text. The element is built
                // after the loop, so a geoloc element without lat or lon still yields an element
                // holding -1.
                double latitude = -1;
                double longitude = -1;

                while (true) {

                    if (XmlPullParser.START_TAG == parser.getEventType()) {

                        String tag = parser.getName();

                        if ("lat".equalsIgnoreCase(tag)) {
                            String sLat = parser.nextText();
                            // For example, a lat element with text 22.3 gives 22.3 and an empty
                            // lat gives -1; text that is not a number throws
                            // NumberFormatException, which is not caught here.
                            latitude = (sLat != null && !sLat.isEmpty()) ? Double.parseDouble(sLat) : -1;

                        } else if ("lon".equalsIgnoreCase(tag)) {
                            String sLon = parser.nextText();
                            longitude = (sLon != null && !sLon.isEmpty()) ? Double.parseDouble(sLon) : -1;

                        }
                    }

                    int eventType = parser.getEventType();

                    if (XmlPullParser.END_TAG == eventType) {
                        if (MessageElementType.XMPP_GEOLOC.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }
                mme = new GeolocElement(latitude, longitude);
                break;
            }

            case XMPP_NICK: {
                XmppNickElement xmppNickElement = new XmppNickElement();

                mme = xmppNickElement;

                while (true) {

                    if (XmlPullParser.START_TAG == parser.getEventType()) {
                        String tag = parser.getName();

                        // Only a start tag whose name matches the nick element supplies text.
                        // nextText leaves the parser on its end tag, which ends the loop in the
                        // same pass.
                        if (MessageElementType.XMPP_NICK.getName().equalsIgnoreCase(tag)) {
                            String nickname = parser.nextText();

                            xmppNickElement.setNickname(nickname);
                        }
                    }

                    int eventType = parser.getEventType();

                    if (XmlPullParser.END_TAG == eventType) {
                        if (MessageElementType.XMPP_NICK.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }
                break;
            }

            case EPHEMERAL: {
                EphemeralElement ephemeralElement = new EphemeralElement();

                mme = ephemeralElement;

                while (true) {

                    if (XmlPullParser.START_TAG == parser.getEventType()) {
                        // Every start tag met inside the element, not only the outer one, re-reads
                        // ttl, and the last one read wins.
                        String ttlValue = parser.getAttributeValue(null, "ttl");

                        // A missing, empty or non-integer ttl becomes -1 in each case; ttl="30"
                        // becomes 30.
                        if (Strings.isNullOrEmpty(ttlValue)) {
                            ephemeralElement.ttl = -1;
                        } else {
                            try {
                                ephemeralElement.ttl = Integer.valueOf(ttlValue);
                            } catch (Exception e) {
                                e.printStackTrace();

                                ephemeralElement.ttl = -1;
                            }
                        }
                    }

                    int eventType = parser.getEventType();

                    if (XmlPullParser.END_TAG == eventType) {
                        if (MessageElementType.EPHEMERAL.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }
                break;
            }

            case RESOURCE: {

                // Both values persist across loop passes: the resource is created at the resource
                // start tag, attribute tags fill the map, and the map is attached at the metadata
                // end tag.
                HashMap<String, String> metadata = null;
                EmbeddedResource embeddedResource = null;

                while (true) {

                    int eventType = parser.getEventType();
                    if (XmlPullParser.START_TAG == eventType) {

                        String tag = parser.getName();

                        if (tag.equalsIgnoreCase(MessageElementType.RESOURCE.getName())) {

                            String resourceId = parser.getAttributeValue(null, "id");
                            String packageId = parser.getAttributeValue(null, "packageId");
                            String resourceType = parser.getAttributeValue(null, "type");
                            String network = parser.getAttributeValue(null, "network");

                            // Only a remote resource looks at network. youtube, youku or itunes,
                            // matched ignoring case against the content type names, select a
                            // subclass. Anything else, including a missing network, falls back to
                            // the plain EmbeddedResource.
                            if (EmbeddedResource.ResourceType.remote.name().equalsIgnoreCase(resourceType)) {
                                if (IM800Message.MessageContentType.youtube.name().equalsIgnoreCase(network)) {
                                    embeddedResource = new YoutubeResource();
                                    mme = embeddedResource;
                                }
                                else if (IM800Message.MessageContentType.youku.name().equalsIgnoreCase(network)) {
                                    embeddedResource = new YoukuResource();
                                    mme = embeddedResource;
                                }
                                else if (IM800Message.MessageContentType.itunes.name().equalsIgnoreCase(network)) {
                                    embeddedResource = new ItunesResource();
                                    mme = embeddedResource;
                                }
                                else {
                                    embeddedResource = new EmbeddedResource();
                                    mme = embeddedResource;
                                }
                            }
                            else {
                                embeddedResource = new EmbeddedResource();
                                mme = embeddedResource;
                            }

                            embeddedResource.resourceId = resourceId;
                            embeddedResource.packageId = packageId;
                            embeddedResource.setType(resourceType);
                        }
                        else if (tag.equalsIgnoreCase("metadata")) {
                            // Each metadata start tag replaces the map, so only attributes after
                            // the latest opening are attached.
                            metadata = new HashMap<>();
                        }
                        else if (tag.equalsIgnoreCase("attribute")) {
                            // An attribute seen before any metadata tag still gets a map, but that
                            // map is attached only when a metadata end tag arrives.
                            if (metadata == null) {
                                metadata = new HashMap<>();
                            }

                            String key = parser.getAttributeValue(null, "name");
                            String value;
                            // If nextText fails, the current raw text is kept instead of the
                            // unescaped body; a repeated name overwrites the earlier value in the
                            // map.
                            try {
                                value = ElvavoStringUtils.unescapeXml(parser.nextText());
                            }
                            catch (Exception e) {
                                value = parser.getText();
                            }
                            metadata.put(key, value);
                        }
                    }
                    else if (XmlPullParser.END_TAG == eventType) {

                        String tag = parser.getName();

                        if (tag.equalsIgnoreCase(MessageElementType.RESOURCE.getName())){
                            break;
                        }
                        else if (tag.equalsIgnoreCase("metadata")) {
                            // mme and embeddedResource are always assigned together in this case,
                            // so checking mme also guards the embeddedResource call below.
                            if (mme == null) {
                                ElvavoLog.wtf("EmbeddedResource is null but provided with metadata! What is this?");
                            }
                            else {
                                embeddedResource.setMetadata(metadata);
                            }
                        }
                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }

                break;
            }

            case FEATURE: {
                FeatureElement featureElement = new FeatureElement();

                mme = featureElement;

                while (true) {

                    // The req attribute is read from the start tag whose name equals the feature
                    // element's own name.
                    if (XmlPullParser.START_TAG == parser.getEventType() &&
                            parser.getName().equalsIgnoreCase(featureElement.getElementName())) {

                        featureElement.setRequirement(parser.getAttributeValue(null, "req"));
                    }

                    int eventType = parser.getEventType();
                    if (XmlPullParser.END_TAG == eventType) {
                        if (parser.getName().equalsIgnoreCase(featureElement.getElementName())) {
                            break;
                        }

                    } else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }
                break;
            }

            case UNSUPPORTED:
            {
                // A placeholder is returned without reading the element's content, so the parser
                // stays on its start tag.
                mme = new UnsupportedElement();
                break;
            }

            case EVENT:
            {
                // event stays null, and null is returned, unless an <items> node equal to
                // "urn:elvavo:user:profile" (ignoring case) is found.
                Event event = null;
                String lastTag = null;
                UserProfile profile = null;

                while (true) {

                    int eventType = parser.getEventType();
                    if (XmlPullParser.START_TAG == eventType) {

                        String tag = parser.getName();

                        if ("items".equalsIgnoreCase(tag)) {
                            String node = parser.getAttributeValue(null, "node");
                            if (node.equalsIgnoreCase("urn:elvavo:user:profile")) {
                                event = new Event(MessageElementType.EVENT.getName(), MessageElementType.EVENT.getNamespace(), EventType.UserProfile);
                            }
                        }
                        else if ("profile".equalsIgnoreCase(tag)) {
                            // Each profile start tag creates a fresh UserProfile. lastTag stays
                            // "profile" afterwards, so any later attribute tag is added to the
                            // most recent profile.
                            profile = new UserProfile();
                            lastTag = tag;
                        }
                        else if ("attribute".equalsIgnoreCase(tag) && lastTag != null && lastTag.equalsIgnoreCase("profile")) {
                            String key = parser.getAttributeValue(null, "name");
                            // The attribute text is unescaped and stored under the name attribute;
                            // nextText leaves the parser on the attribute end tag.
                            String value = ElvavoStringUtils.unescapeXml(parser.nextText());
                            profile.setProperty(key, value);
                        }
                    }
                    else if (XmlPullParser.END_TAG == eventType) {
                        String tag = parser.getName();

                        if (tag.equalsIgnoreCase(MessageElementType.EVENT.getName())) {
                            break;
                        }

                        // At each profile end tag the profile becomes an item of the event, so
                        // several profiles give several items; without an event, the profile is
                        // only logged and dropped.
                        if ("profile".equalsIgnoreCase(tag)) {
                            if (event != null) {
                                event.addItem(profile);
                            }
                            else {
                                ElvavoLog.wtf("What is this event?");
                            }
                        }
                    }
                    else if (XmlPullParser.END_DOCUMENT == eventType) {
                        break;
                    }

                    parser.next();
                }

                mme = event;

                break;
            }

            default: {
                // The error is logged and null is returned for the unhandled type.
                ElvavoLog.error("Serious Error! Cannot parse this tag:"
                        + elementType.getName() + " namespace:" + elementType.getNamespace());
                mme = null;
                break;
            }

        }

        return mme;

    }

}
