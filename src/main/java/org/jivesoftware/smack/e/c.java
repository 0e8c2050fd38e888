package org.jivesoftware.smack.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the providers that parse IQ and packet extension sub-documents,
 * keyed by element name and namespace.
 */
public final class c {

    // packet extension providers
    private static final Map<String, Object> a = new ConcurrentHashMap<>();
    // IQ providers
    private static final Map<String, Object> b = new ConcurrentHashMap<>();

    /**
     * Returns the IQ provider registered to the specified element name and namespace.
     *
     * @param elementName the XML element.
     * @param namespace   the XML namespace.
     * @return the IQ provider (an instance of Class or of the IQ provider interface) or null if none.
     */
    public static Object a(String elementName, String namespace) {
        // Keys combine name and namespace, e.g. "query" and "jabber:iq:roster" give
        // "query#jabber:iq:roster"; a null namespace becomes the text "null".
        String key = c(elementName, namespace);
        return b.get(key);
    }

    /**
     * Adds an IQ provider with the specified element name and namespace.
     *
     * @param elementName the XML element.
     * @param namespace   the XML namespace.
     * @param provider    the IQ provider (an instance of Class or of the IQ provider interface).
     */
    public static void a(String elementName, String namespace,
                                     Object provider) {
        // Accepts a provider instance or a Class that is an IQ subtype. A null provider fails both
        // tests, so it is rejected here before the map could see it.
        if (!(provider instanceof a)
                && !(provider instanceof Class &&
                org.jivesoftware.smack.packet.c.class.isAssignableFrom((Class<?>) provider))) {
            throw new IllegalArgumentException("Provider must be an IQProvider " +
                    "or a Class instance sublcassing IQ.");
        }
        String key = c(elementName, namespace);
        // Registering the same name and namespace again replaces the earlier provider.
        b.put(key, provider);
    }

    /**
     * Returns the packet extension provider registered to the specified element name and namespace.
     *
     * @param elementName the XML element.
     * @param namespace   the XML namespace.
     * @return the packet extension provider (or its implemented Class), or null if none is registered.
     */
    public static Object b(String elementName,
                                              String namespace) {
        String key = c(elementName, namespace);
        return a.get(key);
    }

    /**
     * Adds a packet extension provider with the specified element name and namespace.
     *
     * @param elementName the XML element.
     * @param namespace   the XML namespace.
     * @param provider    the packet extension provider (or its implemented class).
     */
    public static void b(String elementName, String namespace,
                                            Object provider) {
        // Any Class is accepted here; unlike IQ providers, its type is not checked. Null is
        // rejected.
        if (!(provider instanceof b ||
                provider instanceof Class<?>)) {
            throw new IllegalArgumentException("Provider must be a PacketExtensionProvider " +
                    "or a Class instance.");
        }
        String key = c(elementName, namespace);
        a.put(key, provider);
    }

    /**
     * Builds the shared lookup key for both maps, so registration and lookup must use the same
     * name and namespace strings.
     */
    private static String c(String elementName, String namespace) {
        return elementName + "#" + namespace;
    }

}
