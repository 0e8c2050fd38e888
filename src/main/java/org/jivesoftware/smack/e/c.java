package org.jivesoftware.smack.e;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Registry of the providers that parse IQ and packet extension sub-documents,
 * keyed by element name and namespace. It keeps them in Smack's ProviderManager, the registry
 * the packet parsers consult.
 */
public final class c {

    /**
     * Returns the IQ provider registered to the specified element name and namespace.
     *
     * @param elementName the XML element.
     * @param namespace   the XML namespace.
     * @return the IQ provider (an instance of Class or of the IQ provider interface) or null if none.
     */
    public static Object a(String elementName, String namespace) {
        return ProviderManager.getIQProvider(elementName, namespace);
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
        // tests, so it is rejected here before the registry could see it.
        if (!(provider instanceof a)
                && !(provider instanceof Class &&
                org.jivesoftware.smack.packet.IQ.class.isAssignableFrom((Class<?>) provider))) {
            throw new IllegalArgumentException("Provider must be an IQProvider " +
                    "or a Class instance sublcassing IQ.");
        }
        // Registering the same name and namespace again replaces the earlier provider.
        ProviderManager.addIQProvider(elementName, namespace, provider);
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
        return ProviderManager.getExtensionProvider(elementName, namespace);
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
        ProviderManager.addExtensionProvider(elementName, namespace, provider);
    }

}
