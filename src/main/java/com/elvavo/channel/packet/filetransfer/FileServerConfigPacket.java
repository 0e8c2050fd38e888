/*
 * Represents a RESULT IQ that carries a file server allocation. An Allocation extension holds the
 * server type and a map of named string parameters: url, token and three keys with dedicated
 * setters. The packet's accessors all delegate to that map. Serialization goes through
 * Allocation.buildXml, which writes an allocate element with a type attribute and one child
 * element per map entry, holding the value as text. The map is a HashMap, so the order of the
 * child elements is not fixed.
 */
package com.elvavo.channel.packet.filetransfer;

import android.util.Xml;

import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlSerializer;

public class FileServerConfigPacket extends ElvavoBaseIQ {
    /**
     * There is a single Allocation per packet, and every setter on the packet writes into it.
     */
    private Allocation allocation = new Allocation();

    public FileServerConfigPacket() {
        super();
        setType(IQ.Type.RESULT);
    }

    @Override
    public String getChildElementXML() {
        // The child element is exactly the allocate element produced by the Allocation.
        String xml = "";
        xml += allocation.buildXml();

        return xml;
    }

    public String getUrl() {
        return allocation.getUrl();
    }

    public void setUrl(String url) {
        allocation.setUrl(url);
    }

    public String getToken() {
        return allocation.getToken();
    }

    public void setToken(String token) {
        allocation.setToken(token);
    }

    public FileServerType getServerType() {
        return allocation.serverType;
    }

    public void setServerType(FileServerType serverType) {
        allocation.serverType = serverType;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name. An unknown or null name throws inside
     * the try and is only logged, so the previous server type stays in place.
     */
    public void setServerTypeByName(String serverTypeName) {
        FileServerType type = null;
        try {
            type = FileServerType.valueOf(serverTypeName);
            setServerType(type);
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
    }

    /**
     * Each of these setters stores its value under a fixed key, which later becomes a child
     * element name; calling a setter again overwrites the earlier value.
     */
    public void setAwsAccessKeyId(String v) {
        allocation.params.put("aws-access-key-id", v);
    }

    public void setAwsSecretAccessKey(String v) {
        allocation.params.put("aws-secret-access-key", v);
    }

    public void setAwsBucketName(String v) {
        allocation.params.put("aws-bucket-name", v);
    }

    public static class Allocation implements PacketExtension {

        /**
         * Keys double as child element names and values as their text, so a key can appear at most
         * once in the output.
         */
        private Map<String, String> params = Maps.newHashMap();
        /**
         * Starts null; buildXml reads its name, so it must be set through setServerType or
         * setServerTypeByName first.
         */
        private FileServerType serverType = null;

        @Override
        public CharSequence toXML() {
            return buildXml();
        }

        @Override
        public String getElementName() {
            return "allocate";
        }

        @Override
        public String getNamespace() {
            return "urn:elvavo:filesharing";
        }

        public String buildXml() {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            String value;

            try {
                serializer.setOutput(stringWriter);
                serializer.startTag(getNamespace(), getElementName());
                serializer.attribute("", "type", serverType.name());

                for (String key : params.keySet()) {
                    value = params.get(key);

                    serializer.startTag("", key);
                    serializer.text(value);
                    serializer.endTag("", key);
                }

                serializer.endTag(getNamespace(), getElementName());
                serializer.flush();
            } catch (IllegalArgumentException e) {
                ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
            } catch (IllegalStateException e) {
                ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
            } catch (IOException e) {
                ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
            }

            return stringWriter.toString();
        }

        /**
         * url and token share the map with the other parameters, so they are serialized as child
         * elements in the same way.
         */
        public String getUrl() {
            return params.get("url");
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public String getToken() {
            return params.get("token");
        }

        public void setToken(String token) {
            params.put("token", token);
        }

    }
}
