/*
 * Supplies the Smack TCP connection with its parser and its debugger and shares one SlimCodec
 * between them, so reads and writes use the same mapping. create is the only way to get an
 * instance and always wires in the pass-through NO_DICTIONARY codec. newParser wraps a fresh
 * standard XMPP parser around that codec, and newDebugger hands it to ElvavoAndroidDebugger
 * through setSlimMap.
 */
package com.elvavo.channel.slim;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.elvavo.ElvavoAndroidDebugger;
import org.jivesoftware.smack.elvavo.SlimCodec;
import org.jivesoftware.smack.elvavo.SlimXmlPullParser;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Reader;
import java.io.Writer;

/**
 * Packet factory of the Slim XMPP client: the connection reads stanzas through a SlimXmlPullParser
 * and writes through the SlimWriter that ElvavoAndroidDebugger puts in place, both with one codec.
 */
public class SlimPacketFactory implements org.jivesoftware.smack.tcp.a.PacketFactory {

    /**
     * The Slim dictionary comes with the server and is not held here, so this codec renames
     * nothing and reports itself disabled: the stream stays plain XMPP.
     */
    private static final SlimCodec NO_DICTIONARY = new SlimCodec() {
        public String encodeTag(String tag) { return tag; }
        public String decodeTag(String slimTag) { return slimTag; }
        public String encodeAttributeName(String attrName) { return attrName; }
        public String decodeAttributeName(String slimAttr) { return slimAttr; }
        public String encodeValue(String value) { return value; }
        public String decodeValue(String slimValue) { return slimValue; }
        public String encodeText(String text) { return text; }
        public String decodeText(String slimText) { return slimText; }
        public boolean isEnabled() { return false; }
    };

    /**
     * Set at construction and never replaced, so every parser and debugger this factory makes uses
     * the same codec.
     */
    private final SlimCodec codec;

    /**
     * Private, so callers go through create and cannot pass in a codec of their own.
     */
    private SlimPacketFactory(SlimCodec codec) {
        this.codec = codec;
    }

    public static SlimPacketFactory create() {
        return new SlimPacketFactory(NO_DICTIONARY);
    }

    @Override
    public XmlPullParser newParser() throws XmlPullParserException {
        // Builds a new standard XMPP parser on each call and wraps it, so no two calls share
        // parser state.
        return new SlimXmlPullParser(PacketParserUtils.newXmppParser(), codec);
    }

    @Override
    public SmackDebugger newDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        ElvavoAndroidDebugger debugger = new ElvavoAndroidDebugger(connection, writer, reader);
        debugger.setSlimMap(codec);
        return debugger;
    }
}
