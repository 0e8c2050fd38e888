/*
 * Builds the child element of a GET IQ that asks for a file upload allocation. The content type
 * picks a sharing feature. buildAllocateXml then writes the server type, an optional transcode
 * flag, either a group element or the collected addresses, and one feature element into an
 * allocate element. Group, addresses and server type must be set before the stanza is serialized,
 * because getChildElementXML reads them only at that point.
 */
package com.elvavo.channel.packet.filetransfer;

import com.m800.sdk.IM800Message;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.ChatFeatureType;
import com.elvavo.chat.MessageElementFactory;

import org.jivesoftware.smack.packet.IQ;

/**
 * Stanza for requesting upload server<br/>
 * Request:<br/>
 * <xmp>
 * <iq to="server.example" type="get" id="" ><allocate type="mfs" xmlns="urn:elvavo:filesharing">...</allocate></iq>
 * </xmp><br/>
 * Response:<br/>
 * <xmp>
 * <iq from="server.example" type="result" id="" ><allocate xmlns="urn:elvavo:filesharing"><url>...</url><token>...</token></allocate></iq>
 * </xmp><br/>
 */
public class FileAllocateRequest extends ElvavoBaseIQ {

    /**
     * Only a true value adds an attribute; false writes nothing extra.
     */
    private boolean transcode = false;
    /**
     * Filled by addAddress and serialized only when no groupId has been set.
     */
    private MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();
    private String groupId;
    /**
     * Written as the type attribute of the allocate element unless setServerType replaces it.
     */
    private FileServerType serverType = FileServerType.mfs;
    private IM800Message.MessageContentType contentType;

    /**
     * Leaves contentType null, so getChildElementXML falls through to the video feature.
     */
    public FileAllocateRequest() {
        super();
        setType(IQ.Type.GET);
    }

    public FileAllocateRequest(IM800Message.MessageContentType contentType, boolean transcode) {
        super();
        setType(IQ.Type.GET);
        this.transcode = transcode;
        this.contentType = contentType;
    }

    @Override
    public String getChildElementXML() {
        // Image maps to SHARING_IMAGE and audio to SHARING_AUDIO; any other content type,
        // including null, gets SHARING_VIDEO.
        if (contentType == IM800Message.MessageContentType.image) {
            return buildAllocateXml(ChatFeatureType.SHARING_IMAGE);
        }
        if (contentType == IM800Message.MessageContentType.audio) {
            return buildAllocateXml(ChatFeatureType.SHARING_AUDIO);
        }

        return buildAllocateXml(ChatFeatureType.SHARING_VIDEO);
    }

    public String buildAllocateXml(ChatFeatureType featureType) {
        StringBuilder sbuffer = new StringBuilder();
        sbuffer.append("<allocate type=\"").append(getServerType().name()).append("\"");
        sbuffer.append(" xmlns=\"").append("urn:elvavo:filesharing").append("\"");
        // The transcode attribute has to come before the ">" that closes the start tag, so both
        // branches close the tag themselves.
        if (transcode) {
            sbuffer.append(" transcode=\"1\"").append(">");
        } else {
            sbuffer.append(">");
        }
        // Group and addresses are exclusive: any non-null groupId, even an empty one, replaces the
        // address list entirely.
        if (groupId != null) {
            sbuffer.append("<group id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\" />");
        } else {
            sbuffer.append(addresses.buildXml());
        }
        // FeatureElement takes an array, but this request always sends exactly one feature value.
        int[] feature = {featureType.getValue()};
        sbuffer.append(new MessageElementFactory.FeatureElement(feature).buildXml());
        sbuffer.append("</allocate>");

        return sbuffer.toString();
    }

    /**
     * Addresses accumulate across calls and are ignored if a groupId is present when the stanza is
     * serialized.
     */
    public void addAddress(MessageElementFactory.MessageAddresses.Type type, String address) {
        addresses.addAddress(type, address);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public FileServerType getServerType() {
        return serverType;
    }

    public void setServerType(FileServerType serverType) {
        this.serverType = serverType;
    }
}
