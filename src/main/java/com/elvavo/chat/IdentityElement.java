package com.elvavo.chat;

import com.elvavo.utils.ElvavoStringUtils;

/**
 * Identity extension element written as <identity> in the ELVAVO_IDENTITY namespace, carrying an
 * id, an optional chat type and escaped text.
 */
public class IdentityElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
    String id;
    ElvavoChatType type;
    String text;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public String buildXml(){
        StringBuffer xmlBuff = new StringBuffer();
        xmlBuff.append("<").append("identity xmlns=\"");
        xmlBuff.append(MessageElementType.ELVAVO_IDENTITY.getNamespace());
        xmlBuff.append("\"");
        xmlBuff.append(" id=\"");
        xmlBuff.append(this.getId());
        // The type attribute is written only when a type is set, e.g. id "a" without a type gives
        // <identity xmlns="..." id="a">.
        if (this.getType() != null){
            xmlBuff.append("\" type =\"");
            xmlBuff.append(this.getType().name());
        }
        xmlBuff.append("\">");

        xmlBuff.append(ElvavoStringUtils.escapeXml(this.getText()));
        xmlBuff.append("</identity>");
        return xmlBuff.toString();
    }

    @Override
    public String getElementName() {
        return MessageElementType.ELVAVO_IDENTITY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.ELVAVO_IDENTITY.getNamespace();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ElvavoChatType getType() {
        return type;
    }

    public void setType(ElvavoChatType type) {
        this.type =type;
    }
    public void setTypeByName(String sType){
        // valueOf throws for a null name or one that is not a ElvavoChatType constant; the type is
        // then left unchanged.
        ElvavoChatType type = ElvavoChatType.valueOf(sType);
        this.type = type;

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
