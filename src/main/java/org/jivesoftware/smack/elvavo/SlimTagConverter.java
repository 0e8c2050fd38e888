/*
 * Rewrites one XML tag between full and slim names using the codec it is given; isSLIMDirection
 * true encodes and false decodes. cdataOrTagPattern splits text into CDATA sections (groups 1 and
 * 2) and tags (group 3). tagPattern picks the name and the attribute text out of a single tag.
 * SlimReader uses it for the stream header and SlimWriter for outgoing XML.
 */
package org.jivesoftware.smack.elvavo;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SlimTagConverter {
	static final Pattern cdataOrTagPattern = Pattern.compile("(<!\\[CDATA\\[(.*)]]>)|(<[^<]+?>)");
	static final Pattern tagPattern = Pattern.compile("(?<=</|<)([^/<>\\s]+)\\s*?(.*?)(?= */?>)");

	/**
	 * Replaces the tag name with its mapped form, keeping the original when the codec returns null
	 * or empty, and rebuilds the attributes. The unmapped name is appended to outTagName. Throws
	 * when no name can be found.
	 */
	static String convertTag(String tag, StringBuilder outTagName, SlimCodec slimMap, boolean isSLIMDirection) throws RuntimeException {
		Matcher m = tagPattern.matcher(tag);
		if (m.find()) {
			StringBuffer sb = new StringBuffer();
			String name = m.group(1);

			if (outTagName != null) {
                outTagName.append(name);
            }

			String attrs = m.group(2).trim();
			String tempName = isSLIMDirection ? slimMap.encodeTag(name) : slimMap.decodeTag(name);
			if (TextUtils.isEmpty(tempName)) {
				tempName = name;
			}
			
			m.appendReplacement(sb, tempName);

			if (!TextUtils.isEmpty(attrs)) {
				sb.append(" ");
				sb.append(convertAttributes(name, attrs, slimMap, isSLIMDirection));
			}

			m.appendTail(sb);
			return sb.toString();
		} else {
			throw new RuntimeException("Error!");
		}
	}

	static String convertAttributes(String tagName, String attrsStr, SlimCodec slimMap, boolean isSLIMDirection) {
		StringBuilder sb = new StringBuilder();
		// Splits only on whitespace that follows a quote, so spaces inside values stay intact.
		// Each pair is taken as name="value": the value is cut from two past '=' to one before the
		// end.
		String[] attributes = attrsStr.split("(?<=[\"'])\\s+");
		for (String attr : attributes) {
			if (sb.length() > 0) {
                sb.append(" ");
            }

			int pos = attr.indexOf("=");
			if (pos == -1) {
				sb.append(attr);
				continue;
			}

			String name = attr.substring(0, pos);
			String rawValue = attr.substring(pos + 2, attr.length() - 1);

			String valueName = isSLIMDirection ? slimMap.encodeAttributeName(name) : slimMap.decodeAttributeName(name);
			String value = rawValue;
			// Converting attribute value involves with attribute name and tag name
			if (!isSLIMDirection) {
				if (slimMap.encodeTag("attribute").equals(tagName) && "name".equals(valueName) || "xmlns".equals(valueName) || valueName.startsWith("xmlns:")) {
					value = slimMap.decodeValue(rawValue);
				}
			} else {
				// Values of "xmlns" and "xmlns:" attributes, of the "name" attribute of <attribute>
				// and of the "type" attribute of <message>, <iq> and <presence> are converted
				if ("xmlns".equals(name) || name.startsWith("xmlns:") || "attribute".equals(tagName) && "name".equals(name)
						|| "type".equals(name) && ("message".equals(tagName) || "iq".equals(tagName) || "presence".equals(tagName))) {
					value = slimMap.encodeValue(rawValue);
				} else {
					value = rawValue;
				}
			}
			sb.append(valueName).append("=\"").append(value).append("\"");
		}
		return sb.toString();
	}
}
