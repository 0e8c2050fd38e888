/*
 * XmlPullParser decorator that lets Smack parse slim XML: names, prefixes, text and attribute
 * values read from the inner parser are decoded through the codec before being returned.
 * setInput(Reader) also wraps the reader in a SlimReader, so the stream header is decoded before
 * the inner parser sees it; setInput(InputStream, String) does not. Event navigation, features,
 * depth and position calls pass straight through, so the inner parser holds all parsing state.
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlimXmlPullParser implements XmlPullParser {

	private final XmlPullParser parser;
	private final SlimCodec slimMap;
	
	public SlimXmlPullParser(XmlPullParser parser, SlimCodec slimMap) {
		this.parser = parser;
		this.slimMap = slimMap;
	}
	
	@Override
	public String getName() {
		return slimMap.decodeTag(parser.getName());
	}

	@Override
	public String getPrefix() {
		return slimMap.decodeTag(parser.getPrefix());
	}

	@Override
	public String getAttributeNamespace(int index) {
		return slimMap.decodeAttributeName(parser.getAttributeNamespace(index));
	}

	@Override
	public String getAttributeName(int index) {
		return slimMap.decodeAttributeName(parser.getAttributeName(index));
	}

	@Override
	public String getAttributePrefix(int index) {
		return slimMap.decodeAttributeName(parser.getAttributePrefix(index));
	}

	@Override
	public String getText() {
		return slimMap.decodeText(parser.getText());
	}

	@Override
	public String getAttributeValue(int index) {
		// Index lookups decode every value with decodeValue, unlike the lookup by name, which
		// decodes only selected attributes.
		return slimMap.decodeValue(parser.getAttributeValue(index));
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		// Looks the attribute up first by its slim name and then by the given full name, so it is
		// found in both slim and unslimmed input.
		String mappedName = slimMap.encodeAttributeName(name);
		String value = parser.getAttributeValue(namespace, mappedName);
		if (value == null) {
			value = parser.getAttributeValue(namespace, name);
		}
		
		// Decodes only the values that SlimTagConverter encodes: xmlns and xmlns: prefixes, name
		// on attribute, and type on message, iq and presence. Any exception here is printed, and
		// the undecoded value is returned.
		try {
			String tagName = getName();
			if ("xmlns".equals(name) || name != null && name.startsWith("xmlns:")
				|| "attribute".equals(tagName) && "name".equals(name)
				|| "type".equals(name) && ("message".equals(tagName) || "iq".equals(tagName) || "presence".equals(tagName))) {
				value = slimMap.decodeValue(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	@Override
	public String getNamespacePrefix(int pos) throws XmlPullParserException {
		return slimMap.decodeValue(parser.getNamespacePrefix(pos));
	}

	@Override
	public String getNamespaceUri(int pos) throws XmlPullParserException {
		return slimMap.decodeValue(parser.getNamespaceUri(pos));
	}

	@Override
	public String getNamespace(String prefix) {
		// Takes the xmlns attribute of the current element when it is present, passing the prefix
		// as the attribute namespace; otherwise asks the inner parser.
		String ns = getAttributeValue(prefix, "xmlns");
		
		if (ns == null)
			return parser.getNamespace(prefix);
		else
			return slimMap.decodeValue(ns);
	}

	@Override
	public String getNamespace() {
		// Same lookup with no namespace. When the current element has no xmlns attribute, the
		// inner parser's resolved namespace is used, for example one inherited from a parent.
		String ns = getAttributeValue(null, "xmlns");

		if (ns == null)
			return parser.getNamespace();
		else
			return slimMap.decodeValue(ns);
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException {
		return slimMap.decodeText(parser.nextText());
	}

	@Override
	public void setFeature(String name, boolean state) throws XmlPullParserException {
		parser.setFeature(name, state);
	}

	@Override
	public boolean getFeature(String name) {
		return parser.getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException {
		parser.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return parser.getProperty(name);
	}

	@Override
	public void setInput(Reader in) throws XmlPullParserException {
		// Only this overload installs the SlimReader; its header decoding runs on the first bulk
		// read the inner parser makes.
		parser.setInput(new SlimReader(in, slimMap));
	}

	@Override
	public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
		// Byte input reaches the inner parser as is, so a slim stream header is not decoded on
		// this path.
		parser.setInput(inputStream, inputEncoding);
	}

	@Override
	public String getInputEncoding() {
		return parser.getInputEncoding();
	}

	@Override
	public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
		parser.defineEntityReplacementText(entityName, replacementText);
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException {
		return parser.getNamespaceCount(depth);
	}

	@Override
	public int getDepth() {
		return parser.getDepth();
	}

	@Override
	public String getPositionDescription() {
		return parser.getPositionDescription();
	}

	@Override
	public int getLineNumber() {
		return parser.getLineNumber();
	}

	@Override
	public int getColumnNumber() {
		return parser.getColumnNumber();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException {
		return parser.isWhitespace();
	}

	@Override
	public char[] getTextCharacters(int[] holderForStartAndLength) {
		return parser.getTextCharacters(holderForStartAndLength);
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException {
		return parser.isEmptyElementTag();
	}

	@Override
	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	@Override
	public String getAttributeType(int index) {
		return parser.getAttributeType(index);
	}

	@Override
	public boolean isAttributeDefault(int index) {
		return parser.isAttributeDefault(index);
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		return parser.getEventType();
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		// Navigation is unaffected by the codec; element names are decoded only when read through
		// getName.
		return parser.next();
	}

	@Override
	public int nextToken() throws XmlPullParserException, IOException {
		return parser.nextToken();
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
		parser.require(type, namespace, name);
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException {
		return parser.nextTag();
	}
}
