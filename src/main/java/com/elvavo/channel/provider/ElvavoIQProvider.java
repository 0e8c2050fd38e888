/*
 * Turns incoming IQ child elements from the server into this app's packet types. registerAll()
 * registers one shared, lazily created instance with Smack's ProviderManager for every
 * ElvavoIQProviderSupported pair, and parseIQ looks the current element's name and namespace back
 * up to choose a parsing branch. Most branches walk the pull parser forward from the element's
 * start tag to its closing tag, filling a packet as child elements appear. The RPC branch reads a
 * JSON body and picks its class through a static type map that grows as new types are resolved by
 * name.
 */
package com.elvavo.channel.provider;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.filetransfer.FileServerConfigPacket;
import com.elvavo.channel.packet.groupchat.GroupDetailsRequest;
import com.elvavo.channel.packet.groupchat.GroupSyncRequest;
import com.elvavo.channel.packet.groupchat.ListMembersRequest;
import com.elvavo.chat.GroupInfo;
import com.elvavo.json.JsonMapper;
import com.elvavo.lastactivity.LastActivityResponse;
import com.elvavo.management.messages.GetRatesResponse;
import com.elvavo.management.messages.MCESEarnCreditResponse;
import com.elvavo.management.messages.MCESInviteMappingResponse;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSFindUsersByLocationResponse;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.MUSSRemoveRecommendationResponse;
import com.elvavo.management.messages.MUSSReportUserResponse;
import com.elvavo.type.ElvavoError;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoIQProvider implements IQProvider {
    private static final HashMap<String, Class<? extends Serializable>> packetClassesByType = new HashMap<>();
    static {
        packetClassesByType.put("EarnCreditResponse", MCESEarnCreditResponse.class);
        packetClassesByType.put("MCESInviteMappingResponse", MCESInviteMappingResponse.class);
        packetClassesByType.put("FindSingleUserResponse", MUSSFindSingleUserResponse.class);
        packetClassesByType.put("FindUsersByLocationResponse", MUSSFindUsersByLocationResponse.class);
        packetClassesByType.put("GetRecommendationsResponse", MUSSGetRecommendationsResponse.class);
        packetClassesByType.put("RemoveRecommendationResponse", MUSSRemoveRecommendationResponse.class);
        packetClassesByType.put("ReportUserResponse", MUSSReportUserResponse.class);
        packetClassesByType.put("GetRatesResponse", GetRatesResponse.class);
    }

    private static final String[] packagePrefixes = {
            "com.elvavo.channel.packet.store.",
            "com.elvavo.channel.packet.store.dto."
    };

    /**
     * One instance serves every registered element pair and is created on the first getInstance
     * call.
     */
    private static ElvavoIQProvider instance = null;

    /**
     * Registers every constant, GROUP_CREATE and NONE included, under its own name and namespace.
     */
    public static void registerAll() {
        for (ElvavoIQProviderSupported element : ElvavoIQProviderSupported.values()) {
            ProviderManager.addIQProvider(element.getName(), element.getNamespace(), getInstance());
        }
    }

    public static ElvavoIQProvider getInstance() {
        if (instance == null) {
            instance = new ElvavoIQProvider();
        }
        return instance;
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ElvavoBaseIQ packet = null;
        // Smack calls this with the parser on the child element's start tag, so its name and
        // namespace select the branch, e.g. query in urn:elvavo:rpc gives RPC_QUERY.
        ElvavoIQProviderSupported providerType = ElvavoIQProviderSupported.fromString(parser.getName(), parser.getNamespace());

        // Starts null, which is what lets the first block case reached create the packet.
        ElvavoBlockIQ blockListPacket = null;

        switch (providerType) {
            case MEMBERSHIP:
                ListMembersRequest request = new ListMembersRequest();
                packet = request;
                // Starts on the membership start tag itself and stops at its end tag, compared
                // ignoring case, or at end of document; a group child that parses to null is
                // skipped.
                do {
                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("group".equals(parser.getName())) {
                            GroupInfo group = GroupInfo.parse(parser);
                            if (group != null) {
                                request.addMember(group);
                            }
                        } else if ("set".equals(parser.getName()) && "http://jabber.org/protocol/rsm".equals(parser.getNamespace())) {
                            // The RSM page info (last, count), read by getResultSet.
                            request.addExtension(PacketParserUtils.parsePacketExtension("set", parser.getNamespace(), parser));
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if ("membership".equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    parser.next();
                } while (true);
                break;
            case GROUP_QUERY:
                GroupDetailsRequest detailsRequest = new GroupDetailsRequest();

                // Taken from the root query element's id attribute, which the loop sees on its
                // first pass, since the parser starts on that tag.
                String queryId = null;

                // Ends at the first query end tag; every group child seen before it is passed to
                // setDetails in document order.
                do {
                    int eventType = parser.getEventType();

                    if (eventType == XmlPullParser.START_TAG) {
                        String localName = parser.getName();

                        if ("query".equals(localName)) {
                            queryId = parser.getAttributeValue(null, "id");
                        } else if ("group".equals(localName)) {
                            GroupInfo group = GroupInfo.parse(parser);
                            if (group != null) {
                                detailsRequest.setDetails(group);
                            }
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        if ("query".equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    parser.next();
                } while (true);

                // The group takes the query id when it carries none of its own
                if (!TextUtils.isEmpty(queryId)) {
                    GroupInfo details = detailsRequest.getDetails();
                    if (details != null && TextUtils.isEmpty(details.getId())) {
                        details.setId(queryId);
                    }
                }

                packet = detailsRequest;

                break;
            // Both element kinds carry their data as attributes on the start tag, so the parser is
            // not advanced here.
            case MUC_CREATE:
            case GROUP_VERSION:
                GroupSyncRequest syncRequest = new GroupSyncRequest();
                // A missing attribute gives null and a non-numeric one fails to parse; both throw
                // NumberFormatException, which is caught so setTimestamp is skipped while the
                // group name is still read.
                String version = parser.getAttributeValue(null, "version");
                try {
                    long lastModifiedDateTime = Long.parseLong(version);
                    syncRequest.setTimestamp(lastModifiedDateTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String groupName = parser.getAttributeValue(null, "id");
                syncRequest.setGroupName(groupName);

                packet = syncRequest;
                break;
            case FILETRANSFER_ALLOCATE:
                FileServerConfigPacket fileServerConfig = new FileServerConfigPacket();
                packet = fileServerConfig;

                // The first pass is on the allocate start tag and reads its type attribute; for a
                // child such as url, nextText moves the parser to the url end tag, so the end-tag
                // check below sees url, not allocate, and the loop goes on.
                do {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "allocate":
                                fileServerConfig.setServerTypeByName(parser.getAttributeValue("", "type"));
                                break;
                            case "url":
                                fileServerConfig.setUrl(parser.nextText());
                                break;
                            case "token":
                                fileServerConfig.setToken(parser.nextText());
                                break;
                            case "aws-access-key-id":
                                fileServerConfig.setAwsAccessKeyId(parser.nextText());
                                break;
                            case "aws-secret-access-key":
                                fileServerConfig.setAwsSecretAccessKey(parser.nextText());
                                break;
                            case "aws-bucket-name":
                                fileServerConfig.setAwsBucketName(parser.nextText());
                        }
                    }

                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.END_TAG) {
                        if (ElvavoIQProviderSupported.FILETRANSFER_ALLOCATE.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    parser.next();
                } while (true);

                break;
            case RPC_QUERY:

                do {
                    if (parser.getEventType() == XmlPullParser.START_TAG &&
                            "query".equals(parser.getName())) {

                        // nextText reads the element's text as one JSON document and leaves the
                        // parser on the query end tag, which ends the loop below.
                        String text = parser.nextText();
                        if (text != null) {
                            Map dtoView = JsonMapper.getMapper().readValue(text, Map.class);
                            // The "@type" field names the reply class, e.g. "GetRatesResponse"
                            // hits the preset map entry.
                            String className = (String) dtoView.get("@type");

                            Class<? extends Serializable> packetClass = packetClassesByType.get(className);

                            // Unknown types are looked up under the known packages and cached
                            if (packetClass == null) {
                                for (String packagePrefix : packagePrefixes) {
                                    try {
                                        // A prefix whose class does not load throws and the next
                                        // prefix is tried; a successful load is cached so later
                                        // replies of that type skip this search.
                                        packetClass = (Class<? extends Serializable>) Class.forName(packagePrefix + className);
                                        packetClassesByType.put(className, packetClass);
                                        break;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            // A read that throws is logged and leaves packet null, so it ends in
                            // the error IQ below.
                            if (packetClass != null) {
                                try {
                                    if (packetClass == GetRatesResponse.class) {
                                        // GetRatesResponse loads itself from the raw JSON
                                        GetRatesResponse packetObject = new GetRatesResponse();
                                        packetObject.load(text);
                                        packet = packetObject;

                                    } else {
                                        // Every other type is read from the same JSON text into
                                        // its class and wrapped in a PayloadIQ.
                                        packet = new PayloadIQ<>(JsonMapper.getMapper().readValue(text, packetClass));
                                    }

                                } catch (Exception e) {
                                    ElvavoLog.error("Invalid package!", e);
                                }
                            }

                            // An unknown "@type" or a failed read yields an error IQ with a
                            // bad_request condition rather than null.
                            if (packet == null) {
                                packet = ElvavoBaseIQ.newIQError(ElvavoError.INVALID_PACKET);
                                packet.setError(new XMPPError(XMPPError.Condition.bad_request, "Invalid package!"));
                            }
                        }
                    }

                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.END_TAG) {
                        // XMPP_LAST's name is query, so this also stops at the end of the RPC
                        // query element.
                        if (ElvavoIQProviderSupported.XMPP_LAST.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    parser.next();
                } while (true);

                break;
            case XMPP_LAST:
                LastActivityResponse lastResponse = new LastActivityResponse();
                packet = lastResponse;

                do {
                    if (parser.getEventType() == XmlPullParser.START_TAG &&
                            "query".equals(parser.getName())) {

                        // Read with an empty namespace; a non-numeric value makes Long.parseLong
                        // throw out of parseIQ, as nothing here catches it.
                        String secondsValue = parser.getAttributeValue("", "seconds");
                        if (secondsValue != null) {
                            lastResponse.setSeconds(Long.parseLong(secondsValue));
                        }
                    }
                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.END_TAG) {
                        if (ElvavoIQProviderSupported.XMPP_LAST.getName().equalsIgnoreCase(parser.getName())) {
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    parser.next();
                } while (true);
                break;
            // The block cases fall through: each creates its packet only if none exists yet
            case BLOCKLIST:
                // Entering at BLOCKLIST makes a RESULT blocklist and the two guards after it do
                // nothing; entering at BLOCK_USER or UNBLOCK_USER builds a SET packet of that
                // kind.
                if (blockListPacket == null) {
                    blockListPacket = ElvavoBlockIQ.createBlockList();
                    blockListPacket.setType(IQ.Type.RESULT);
                }
            case BLOCK_USER:
                if (blockListPacket == null) {
                    blockListPacket = ElvavoBlockIQ.createBlock();
                    blockListPacket.setType(IQ.Type.SET);
                }
            case UNBLOCK_USER:
                if (blockListPacket == null) {
                    blockListPacket = ElvavoBlockIQ.createUnblock();
                    blockListPacket.setType(IQ.Type.SET);
                }

                // Each item start tag adds its jid attribute; the loop ends at the end tag named
                // like the packet's block type, e.g. unblock for an unblock packet, and only there
                // is packet assigned.
                do {
                    if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        blockListPacket.addBlockedJid(parser.getAttributeValue("", "jid"));
                    }
                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                        if (blockListPacket.getBlockType().name().equalsIgnoreCase(parser.getName())) {
                            packet = blockListPacket;
                            break;
                        }
                    }
                    parser.next();
                } while (true);
        }

        // Null for GROUP_CREATE and NONE, which have no case in the switch.
        return packet;
    }
}
