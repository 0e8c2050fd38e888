/*
 * Lists the IQ child elements, by local name and namespace, that ElvavoIQProvider registers for
 * and dispatches on, with NONE as the fallback when nothing matches. Names such as query and group
 * repeat across constants and differ only by namespace, so a lookup needs both.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoBlockIQ;

public enum ElvavoIQProviderSupported {
    GROUP_CREATE("create", "urn:elvavo:group"),
    MEMBERSHIP("membership", "urn:elvavo:group"),
    GROUP_QUERY("query", "urn:elvavo:group"),
    GROUP_VERSION("group", "jabber:client"),
    MUC_CREATE("group", ""),
    FILETRANSFER_ALLOCATE("allocate", "urn:elvavo:filesharing"),
    RPC_QUERY("query", "urn:elvavo:rpc"),
    BLOCK_USER(ElvavoBlockIQ.BlockType.block.name(), "urn:xmpp:blocking"),
    UNBLOCK_USER(ElvavoBlockIQ.BlockType.unblock.name(), "urn:xmpp:blocking"),
    BLOCKLIST(ElvavoBlockIQ.BlockType.blocklist.name(), "urn:xmpp:blocking"),
    XMPP_LAST("query", "jabber:iq:last"),
    NONE("none", "urn:elvavo:nothing");

    private String name;
    private String namespace;

    private ElvavoIQProviderSupported(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Matches the constant's Java name case-sensitively, e.g. "BLOCKLIST" gives BLOCKLIST but
     * "blocklist" gives NONE; an unknown or null name throws inside valueOf and is caught as NONE.
     */
    public static ElvavoIQProviderSupported fromString(String xmlElement) {
        ElvavoIQProviderSupported value;
        try {
            value = ElvavoIQProviderSupported.valueOf(xmlElement);
        } catch (Exception ex) {
            value = NONE;
        }
        return value;
    }

    /**
     * Scans in declaration order and returns the first constant whose name and namespace both
     * match ignoring case; a null name or namespace never matches, so it gives NONE.
     */
    public static ElvavoIQProviderSupported fromString(String name, String namespace) {
        for (ElvavoIQProviderSupported element : ElvavoIQProviderSupported.values()) {
            if (element.getName().equalsIgnoreCase(name) &&
                    element.getNamespace().equalsIgnoreCase(namespace)) return element;
        }
        return NONE;
    }
}
