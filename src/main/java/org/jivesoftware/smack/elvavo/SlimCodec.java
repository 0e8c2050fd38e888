/*
 * Two-way mapping of tag names, attribute names, values and text to slim form, plus an on/off
 * switch.
 */
package org.jivesoftware.smack.elvavo;

public interface SlimCodec {
	String encodeTag(String tag);
	String decodeTag(String slimTag);
	String encodeAttributeName(String attrName);
	String decodeAttributeName(String slimAttr);
	String encodeValue(String value);
	String decodeValue(String slimValue);
	String encodeText(String text);
	String decodeText(String slimText);

    boolean isEnabled();
}
