// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers:
// the XML of the stream. Elem is a small element tree (a stanza read from a client, or one built
// to send); Splitter cuts the client's stream into the stream header and whole top-level stanzas,
// keeping CDATA sections (the SDK sends its JSON bodies in them).
package localserver.xmpp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Xml {
    static final String CLIENT = "jabber:client";

    private Xml() {
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** An element: qualified name, namespace, attributes (xmlns not among them), text and children. */
    static final class Elem {
        final String name;
        String ns;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Elem> children = new ArrayList<Elem>();
        final StringBuilder text = new StringBuilder();

        Elem(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        String local() {
            int i = name.indexOf(':');
            return i < 0 ? name : name.substring(i + 1);
        }

        String attr(String key) {
            return attrs.get(key);
        }

        Elem set(String key, String value) {
            if (value == null) {
                attrs.remove(key);
            } else {
                attrs.put(key, value);
            }
            return this;
        }

        Elem add(Elem child) {
            children.add(child);
            return child;
        }

        /** Adds a child and returns this element, for chains. */
        Elem with(Elem child) {
            children.add(child);
            return this;
        }

        Elem text(String t) {
            if (t != null) {
                text.append(t);
            }
            return this;
        }

        String text() {
            return text.toString();
        }

        Elem child(String local, String namespace) {
            for (Elem c : children) {
                if (c.local().equals(local) && (namespace == null || namespace.equals(c.ns))) {
                    return c;
                }
            }
            return null;
        }

        List<Elem> all(String local) {
            List<Elem> result = new ArrayList<Elem>();
            for (Elem c : children) {
                if (c.local().equals(local)) {
                    result.add(c);
                }
            }
            return result;
        }

        String childText(String local) {
            Elem c = child(local, null);
            return c == null ? null : c.text();
        }

        /** The first child element (the payload of an iq). */
        Elem first() {
            return children.isEmpty() ? null : children.get(0);
        }

        Elem copy() {
            Elem e = new Elem(name, ns);
            e.attrs.putAll(attrs);
            e.text.append(text);
            for (Elem c : children) {
                e.children.add(c.copy());
            }
            return e;
        }

        String toXml() {
            StringBuilder b = new StringBuilder();
            write(b, CLIENT);
            return b.toString();
        }

        private void write(StringBuilder b, String parentNs) {
            b.append('<').append(name);
            if (ns != null && !ns.equals(parentNs) && name.indexOf(':') < 0) {
                b.append(" xmlns=\"").append(escape(ns)).append('"');
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.length() == 0) {
                b.append("/>");
                return;
            }
            b.append('>').append(escape(text.toString()));
            for (Elem c : children) {
                c.write(b, ns == null ? parentNs : ns);
            }
            b.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            return toXml();
        }
    }

    static Elem elem(String name, String ns) {
        return new Elem(name, ns);
    }

    /** Parses one stanza as read from a stream whose default namespace is jabber:client. */
    static Elem parse(String stanza) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setCoalescing(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        String wrapped = "<w xmlns=\"" + CLIENT + "\" xmlns:stream=\"http://etherx.jabber.org/streams\">" + stanza + "</w>";
        Document doc = builder.parse(new InputSource(new StringReader(wrapped)));
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return convert((org.w3c.dom.Element) nodes.item(i));
            }
        }
        throw new IllegalArgumentException("no element in " + stanza);
    }

    private static Elem convert(org.w3c.dom.Element d) {
        Elem e = new Elem(d.getTagName(), d.getNamespaceURI());
        NamedNodeMap attributes = d.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!"xmlns".equals(a.getName())) {
                e.attrs.put(a.getName(), a.getValue());
            }
        }
        NodeList nodes = d.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e.children.add(convert((org.w3c.dom.Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                e.text.append(n.getNodeValue());
            }
        }
        return e;
    }

    /**
     * Cuts a client's stream into pieces: the stream header (as its start tag, returned with a
     * leading "<stream:stream"), the stream's end ("</stream:stream>"), and whole stanzas. Returns
     * null at the end of input.
     */
    static final class Splitter {
        private final Reader in;
        private int depth;

        Splitter(Reader in) {
            this.in = in;
        }

        String next() throws IOException {
            StringBuilder stanza = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '<') {
                    if (depth > 1) {
                        stanza.append((char) c);
                    }
                    continue;
                }
                String tag = readTag();
                if (tag == null) {
                    return null;
                }
                // Comments and processing instructions are dropped silently here, and only the XML
                // declaration passes as well; a standard XMPP server instead ends the stream with
                // a restricted-xml error when a client sends a comment or a processing instruction
                // other than the declaration.
                if (tag.startsWith("<?") || tag.startsWith("<!--")) {
                    continue;
                }
                if (tag.startsWith("<![CDATA[")) {
                    stanza.append(tag);
                    continue;
                }
                if (tag.startsWith("</")) {
                    // Any end tag at the top level is taken as the stream's end, whatever its
                    // name; an XML stream parser would reject an end tag that does not match the
                    // open stream element as not well-formed.
                    if (depth <= 1) {
                        depth = 0;
                        return "</stream:stream>";
                    }
                    depth--;
                    stanza.append(tag);
                    if (depth == 1) {
                        return stanza.toString();
                    }
                    continue;
                }
                boolean empty = tag.endsWith("/>");
                if (depth <= 1 && stanza.length() == 0 && (tag.startsWith("<stream:stream") || tag.startsWith("<stream "))) {
                    depth = 1;
                    return tag;
                }
                stanza.append(tag);
                if (!empty) {
                    depth++;
                } else if (depth == 1) {
                    return stanza.toString();
                }
            }
            return null;
        }

        /** Reads from after '<' to the end of the markup, quotes and CDATA respected. */
        private String readTag() throws IOException {
            StringBuilder b = new StringBuilder("<");
            int c;
            char quote = 0;
            while ((c = in.read()) != -1) {
                b.append((char) c);
                if (b.length() == 9 && b.toString().equals("<![CDATA[")) {
                    return readUntil(b, "]]>");
                }
                if (b.length() == 4 && b.toString().equals("<!--")) {
                    return readUntil(b, "-->");
                }
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    return b.toString();
                }
            }
            return null;
        }

        private String readUntil(StringBuilder b, String end) throws IOException {
            int c;
            while ((c = in.read()) != -1) {
                b.append((char) c);
                if (b.length() >= end.length() && b.substring(b.length() - end.length()).equals(end)) {
                    return b.toString();
                }
            }
            return null;
        }
    }

    /** The attributes of a start tag such as a stream header. */
    static Map<String, String> attributesOf(String tag) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int i = tag.indexOf(' ');
        while (i > 0 && i < tag.length()) {
            int eq = tag.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = tag.substring(i, eq).trim();
            int q = eq + 1;
            while (q < tag.length() && tag.charAt(q) != '"' && tag.charAt(q) != '\'') {
                q++;
            }
            if (q >= tag.length()) {
                break;
            }
            int end = tag.indexOf(tag.charAt(q), q + 1);
            if (end < 0) {
                break;
            }
            result.put(key, tag.substring(q + 1, end).replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&"));
            i = end + 1;
        }
        return result;
    }
}
