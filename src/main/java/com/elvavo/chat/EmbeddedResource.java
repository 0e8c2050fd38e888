/*
 * Message element for an embedded resource, carrying a resource id, a package id and a
 * ResourceType, that can be written as Smack extension XML or as JSON through the shared
 * JsonMapper. toXML writes a self-closing element with id, packageId and type for sticker,
 * animation and voice_sticker. For remote it writes an element with type and network attributes
 * wrapping the text from getMetaDataToXML. getNetwork and getMetaDataToXML return null in this
 * class and can be overridden by subclasses.
 */
package com.elvavo.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.util.HashMap;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Message element describing an embedded resource such as a sticker,
 * an animation, a voice sticker or a remote resource.
 */
@KeepPublicClassMembers
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedResource implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

    public enum ResourceType {
        sticker,
        voice_sticker,
        animation,
        remote
    }

    public String resourceId = null;
    public String packageId = null;
    public ResourceType type = null;

    public EmbeddedResource() {

    }

    /**
     * The type string goes through setType, so an unknown value leaves type null and toXML then
     * returns an empty string.
     */
    public EmbeddedResource(String id, String packageId, String type) {
        this.resourceId = id;
        this.packageId = packageId;
        this.setType(type);
    }

    @Override
    @JsonIgnore
    public String getElementName() {
        return MessageElementType.RESOURCE.getName();
    }

    @Override
    @JsonIgnore
    public String getNamespace() {
        return MessageElementType.RESOURCE.getNamespace();
    }

    public String getType() {
        // Exposes the enum constant name, for example voice_sticker, so the same text round-trips
        // through setType.
        return (type == null) ? null : type.name();
    }

    public void setType(String type) {
        try {
            // The name is lower-cased before lookup, so STICKER and Voice_Sticker both match. A
            // null or unknown string is caught and logged, and the previous type stays in place.
            this.type = ResourceType.valueOf(type.toLowerCase());
        } catch (Exception e) {
            ElvavoLog.logError("ResourceType not supported!",e);
        }
    }

    /**
     * The given metadata is discarded and the object is left unchanged.
     */
    public void setMetadata(HashMap<String, String> metadata) {
        // Nothing yet
    }

    public String getNetwork() {
        return null;
    }

    @JsonIgnore
    protected String getMetaDataToXML() {
        return null;
    }

    @Override
    public String toXML() {
        // When type is null the switch is skipped and an empty string is returned.
        StringBuilder metadata = new StringBuilder();
        if (type != null) {
            switch (type) {
                case sticker:
                case animation:
                case voice_sticker:
                    metadata.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\"");
                    if (resourceId != null) {
                        // Only the id and packageId attributes go through escapeXml; the other
                        // values written here are enum names or namespace text from
                        // MessageElementType.
                        metadata.append(" id=\"" + escapeXml(resourceId) + "\"");
                    }
                    if (packageId != null) {
                        metadata.append(" packageId=\"" + escapeXml(packageId) + "\"");
                    }
                    metadata.append(" type=\"" + type + "\"/>");
                    break;
                case remote:
                    // Only the remote form has a closing tag, with the text from getMetaDataToXML
                    // written between the tags.
                    metadata.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\" type=\"" + type + "\" network=\"" + getNetwork() + "\">");
                    metadata.append(getMetaDataToXML());
                    metadata.append("</" + getElementName() + ">");
                    break;
            }
        }
        return metadata.toString();
    }

    // Escapes a value for use inside an XML attribute
    private static String escapeXml(String value) {
        // & is replaced first so entities made by the later replacements are not escaped again;
        // for example, a<"b becomes a&lt;&quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * On a serialization error the exception is logged and null is returned instead of being
     * thrown.
     */
    public String toJsonString() {
        String jsonString = null;
        try {
            jsonString = JsonMapper.getMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
        return jsonString;
    }

    /**
     * A parse failure is logged and gives null rather than an exception, and the class annotation
     * makes Jackson ignore unknown JSON properties.
     */
    public static EmbeddedResource fromJson(String json) {
        EmbeddedResource resource = null;
        try {
            resource = JsonMapper.getMapper().readValue(json, EmbeddedResource.class);
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
        return resource;
    }
}
