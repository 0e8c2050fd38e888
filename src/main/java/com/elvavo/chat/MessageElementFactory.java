/*
 * Holds the extension elements a chat message can carry. Most nested classes are both an
 * ElvavoMessage.MessageElement and a Smack PacketExtension, and each builds its own XML string by
 * hand in toXML, usually through a buildXml or toXml helper. A few classes also convert to and
 * from JSON with the shared JsonMapper, and the receipt element reads itself from an
 * XmlPullParser. Element names and namespaces mostly come from MessageElementType, so editing that
 * enum changes what is sent. The classes built on DefaultPacketExtension keep their data in its
 * name/value store rather than in fields, and no instance state is shared between classes.
 */
package com.elvavo.chat;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Only a container for static nested types; it has no fields or methods of its own.
 */
public class MessageElementFactory {
	/**
	 * Carries a feature bitmask in its req attribute and may wrap other extensions as children,
	 * which are serialized in the order they were added.
	 */
	public static class FeatureElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		/**
		 * Lowercase digits indexed by nibble value, from 0 to 15.
		 */
		private static final char[] HEX_DIGITS = { //
		'0', '1', '2', '3', '4', '5', '6', '7', // 
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f', };

		/**
		 * While this is null, buildXml leaves out the req attribute. setFeatures and
		 * setRequirement overwrite it.
		 */
		private String requirement = null;
		/**
		 * Callers never see this list directly. getChildren and childrenToXml work on a copy taken
		 * while holding the instance lock.
		 */
		private final ArrayList<org.jivesoftware.smack.packet.PacketExtension> children = new ArrayList<org.jivesoftware.smack.packet.PacketExtension>();

		public FeatureElement() {
		}

		public FeatureElement(int[] features) {
			setFeatures(features);
		}

		/**
		 * Turns each byte into two lowercase hex digits, high nibble first. The unsigned shift
		 * acts on the byte after it is widened to a sign-extended int, so the mask is what keeps
		 * negative bytes correct: (byte)0xF0 gives 15 and 0, which is "f0".
		 */
		private String toHex(byte[] data) {
			final StringBuilder sb = new StringBuilder();

			for (byte value : data) {
				int highNibble = (value >>> 4) & 0xF;
				int lowNibble = value & 0xF;
				sb.append(HEX_DIGITS[highNibble]);
				sb.append(HEX_DIGITS[lowNibble]);
			}

			return sb.toString();
		}

		/**
		 * Builds a big-endian image of the bit set, with the lowest bits in the last byte. For
		 * bits {0, 9}, length() is 10, giving (10+7)/8 = 2 bytes. Bit 0 sets 0x01 in result[1] and
		 * bit 9 sets 0x02 in result[0], which is {0x02, 0x01}. An empty set gives an empty array.
		 */
		private byte[] toByteArray(BitSet featureSet) {
			byte[] result = new byte[(featureSet.length() + 7) / 8];

			for (int i = 0; i < featureSet.length(); i++) {
				if (featureSet.get(i)) {
					// The compound assignment narrows the int mask back to a byte, so bit 7 (128)
					// is stored as -128 with the right bit pattern.
					result[result.length - i / 8 - 1] |= 1 << (i % 8);
				}
			}

			return result;
		}

		@Override
		public String getElementName() {
			return MessageElementType.FEATURE.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.FEATURE.getNamespace();
		}

		/**
		 * The closing quote is added only after the optional req text, so it ends whichever
		 * attribute came last. Example output: <name xmlns="ns" req="0102" />. With no children
		 * the element is self-closing, and otherwise the child XML sits between open and close
		 * tags.
		 */
		public String buildXml() {
			final StringBuilder sb = new StringBuilder();

			sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace());

			if (requirement != null) {
				sb.append("\" req=\"").append(requirement);
			}

			sb.append("\"");

			if (getChildren().isEmpty()) {
				sb.append(" />");
			} else {
				sb.append(">");
				sb.append(childrenToXml());
				sb.append("</").append(getElementName()).append(">");
			}

			return sb.toString();
		}

		@Nonnull
		public synchronized Collection<org.jivesoftware.smack.packet.PacketExtension> getChildren() {
			// The copy is taken first and then wrapped, so a returned collection cannot be
			// modified and does not change when addChild runs later.
			return Collections.unmodifiableList(new ArrayList<org.jivesoftware.smack.packet.PacketExtension>(children));
		}

		public void addChild(@Nonnull org.jivesoftware.smack.packet.PacketExtension child) {
			children.add(child);
		}

		@Nonnull
		public synchronized CharSequence childrenToXml() {
			org.jivesoftware.smack.util.XmlStringBuilder stringBuilder = new org.jivesoftware.smack.util.XmlStringBuilder();

			for (org.jivesoftware.smack.packet.PacketExtension child : getChildren()) {
				stringBuilder.append(child.toXML());
			}
			return stringBuilder;
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public void setRequirement(String requirement) {
			this.requirement = requirement;
		}

		/**
		 * Feature numbers start at 1. A value of 0 or less gives a negative bit index, and
		 * BitSet.set then throws IndexOutOfBoundsException. Duplicate numbers just set the same
		 * bit again. An empty array gives an empty req value.
		 */
		public void setFeatures(@Nonnull int[] features) {
			final BitSet featureSet = new BitSet();

			// Set all features into the bit set
			for (int f : features) {
				// Feature numbers start at 1, so the bit index is one less
				featureSet.set(f - 1);
			}

			// Worked example for features {1, 10}. Bits 0 and 9 give bytes {0x02, 0x01}, which is
			// "0201". The reversal then yields "0102", so the first byte holds the lowest-numbered
			// features while the bits inside each byte stay most-significant first.
			String featureString = toHex(toByteArray(featureSet));

			// Reverse the byte order if feature hex string length is greater than 2
			if (featureString.length() > 2) {
				// This branch runs only when there is more than one byte; a single pair would stay
				// the same when reversed.
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < featureString.length(); i += 2) {
					// Putting each two-digit pair in front of what was built so far reverses the
					// pair order without touching the digits within a pair.
					sb.insert(0, featureString.substring(i, i + 2));
				}

				requirement = sb.toString();
			} else {
				requirement = featureString;
			}
		}
	}

	/**
	 * An SMS delivery receipt. Its fields have no setters, so only parseReceipt fills them. Any
	 * field may be null, and a null field is left out of the XML.
	 */
	public static class ReceiptElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		private String status;
		private Integer segmentCount;
		private Integer failedSegmentCount;
		private Integer code;
		private Double cost;
		private String elementName;
		private String namespace;

		/**
		 * The element name and namespace are fixed here from SMS_RECEIPT. The getters return them
		 * unchanged.
		 */
		public ReceiptElement() {
			MessageElementType messageElementType = MessageElementType.SMS_RECEIPT;
			elementName = messageElementType.getName();
			namespace = messageElementType.getNamespace();
		}

		@Override
		public String getElementName() {
			return elementName;
		}

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public CharSequence toXML() {
			return toXml();
		}

		@Nullable
		public String getStatus() {
			return status;
		}

		@Nullable
		public Integer getSegmentCount() {
			return segmentCount;
		}

		@Nullable
		public Integer getFailedSegmentCount() {
			return failedSegmentCount;
		}

		@Nullable
		public Integer getCode() {
			return code;
		}

		@Nullable
		public Double getCost() {
			return cost;
		}

		/**
		 * Writes only the non-null fields as child elements, always in the order status,
		 * segment-count, failed-segment-count, code, cost. Numbers use their Java string form, so
		 * a cost of 0.5 becomes <cost>0.5</cost>.
		 */
		public String toXml() {
			StringBuilder xml = new StringBuilder();
			xml.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"").append(">");

			if (status != null) {
				xml.append("<status>").append(status).append("</status>");
			}

			if (segmentCount != null) {
				xml.append("<segment-count>").append(segmentCount).append("</segment-count>");
			}

			if (failedSegmentCount != null) {
				xml.append("<failed-segment-count>").append(failedSegmentCount).append("</failed-segment-count>");
			}

			if (code != null) {
				xml.append("<code>").append(code).append("</code>");
			}

			if (cost != null) {
				xml.append("<cost>").append(cost).append("</cost>");
			}

			xml.append("</").append(elementName).append(">");
			return xml.toString();
		}

		/**
		 * The parser must sit on the START_TAG of an element named exactly "receipt"; otherwise
		 * the error is logged and null is returned. The method then steps through events until an
		 * END_TAG named receipt (any case), and the parser is left on that end tag. Child elements
		 * it does not know are passed over. Parser or IO errors are logged and give null.
		 */
		public static ReceiptElement parseReceipt(@Nonnull XmlPullParser xpp) {
			try {
				if (!(XmlPullParser.START_TAG == xpp.getEventType() && "receipt".equals(xpp.getName()))) {
					ElvavoLog.error("Cannot parse current tag:" + xpp.getName());
					return null;
				}

				Integer segmentCount = null;
				Integer failedSegmentCount = null;
				Integer code = null;
				String status = null;
				Double cost = null;

				int event;
				while (true) {
					event = xpp.getEventType();

					if (XmlPullParser.START_TAG == event) {
						// Child names are lowercased, so <Status> and <status> both match.
						String name = xpp.getName().toLowerCase();

						try {
							switch (name) {
							case "status":
								// nextText moves the parser onto the child's end tag, so the
								// next() at the bottom of the loop steps past it.
								status = xpp.nextText();
								break;
							case "segment-count":
								// A value that is not numeric is logged by the catch below, and
								// that field stays null. Parsing carries on with the next child.
								segmentCount = Integer.valueOf(xpp.nextText());
								break;
							case "failed-segment-count":
								failedSegmentCount = Integer.valueOf(xpp.nextText());
								break;
							case "code":
								code = Integer.valueOf(xpp.nextText());
								break;
							case "cost":
								cost = Double.valueOf(xpp.nextText());
								break;
							}
						} catch (NumberFormatException ex) {
							ElvavoLog.logFailure("Error on get value!!!", ex);
						}
					} else if (XmlPullParser.END_TAG == event) {
						if (xpp.getName().equalsIgnoreCase("receipt")) {
							break;
						}
					}
					xpp.next();
				}

				// The fields are set directly because the class offers no setters.
				ReceiptElement receiptElement = new ReceiptElement();
				receiptElement.code = code;
				receiptElement.cost = cost;
				receiptElement.segmentCount = segmentCount;
				receiptElement.failedSegmentCount = failedSegmentCount;
				receiptElement.status = status;
				return receiptElement;

			} catch (XmlPullParserException | IOException ex) {
				ElvavoLog.logException("Error on parse XML", ex);
				return null;
			}
		}
	}

	/**
	 * Jackson maps the public fields. Unknown JSON keys are ignored, and the element name and
	 * namespace getters are left out of the JSON.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EmbeddedFileElement implements IM800Message.FileInfo, ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		public String name;

		public String mimeType;

		public String thumbnailCid;

		/**
		 * -1 means unknown. buildXml writes size and duration only when they are greater than 0,
		 * so 0 is left out as well.
		 */
		public long size = -1;

		public float duration = -1;

		public String creationDate;

		public String expiration;

		public String url;

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		@JsonIgnore
		@Override
		public String getElementName() {
			return MessageElementType.EMBEDDED_FILE.getName();
		}

		@JsonIgnore
		@Override
		public String getNamespace() {
			return MessageElementType.EMBEDDED_FILE.getNamespace();
		}

		/**
		 * Writes the file namespace as a literal and not through getNamespace. String attributes
		 * are escaped, and numbers are written with their Java string form, so a duration of 12.5
		 * becomes "12.5". The URL goes inside a CDATA section of a jabber:x:oob child.
		 */
		public String buildXml() {
			StringBuilder sb = new StringBuilder();

			sb.append("<file xmlns=\"urn:elvavo:filesharing\"");
			if (name != null) {
				sb.append(" name=\"").append(ElvavoStringUtils.escapeXml(name)).append("\"");
			}
			if (mimeType != null) {
				sb.append(" mime-type=\"").append(ElvavoStringUtils.escapeXml(mimeType)).append("\"");
			}
			if (thumbnailCid != null) {
				sb.append(" thumbnail-cid=\"").append(ElvavoStringUtils.escapeXml(thumbnailCid)).append("\"");
			}
			if (size > 0) {
				sb.append(" size=\"").append(size).append("\"");
			}
			if (duration > 0) {
				sb.append(" duration=\"").append(duration).append("\"");
			}
			if (creationDate != null) {
				sb.append(" date=\"").append(ElvavoStringUtils.escapeXml(creationDate)).append("\"");
			}
			if (expiration != null) {
				sb.append(" expires=\"").append(ElvavoStringUtils.escapeXml(expiration)).append("\"");
			}
			sb.append(">");

			sb.append("<x xmlns=\"jabber:x:oob\">");
			sb.append("<url><![CDATA[").append(url).append("]]></url>");
			sb.append("</x>");

			sb.append("</file>");

			return sb.toString();
		}

		/**
		 * Returns null when serialization fails; the error is only logged.
		 */
		public String toJson() {
			String result = null;
			try {
				result = JsonMapper.getMapper().writeValueAsString(this);
			} catch (JsonProcessingException jpe) {
				ElvavoLog.warn("ElvavoConnect", jpe.getMessage(), jpe);
			}
			return result;
		}

		/**
		 * Any exception from the mapper, such as malformed JSON, is logged and gives null.
		 */
		public static EmbeddedFileElement fromJson(String content) {
			EmbeddedFileElement result = null;
			try {
				result = JsonMapper.getMapper().readValue(content, EmbeddedFileElement.class);
			} catch (Exception jse) {
				ElvavoLog.warn("ElvavoConnect", jse.getMessage(), jse);
			}
			return result;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getMIMEType() {
			return mimeType;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public float getDuration() {
			return duration;
		}

		@Override
		public String getCreationDate() {
			return creationDate;
		}

		@Override
		public String getExpiration() {
			return expiration;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}

	/**
	 * A data element in the urn:xmpp:bob namespace. Its optional attributes are written only when
	 * set, and the payload is written as the element text.
	 */
	@KeepPublicClassMembers
	public static class EmbeddedDataElement implements IM800Message.InnerData, ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		
		/**
		 * Written between the tags exactly as stored, with no escaping applied.
		 */
		protected String data = null;

		private String maxAge = null;

		private String type = null;

		private String cid = null;
		
		/**
		 * -1 means unknown. The fileSize attribute is written only when the value is greater than
		 * 0.
		 */
		private long fileSize = -1;

		public EmbeddedDataElement() {
		}

		public EmbeddedDataElement(String data) {
			this.data = data;
		}

		@JsonIgnore
		@Override
		public String getElementName() {
			return MessageElementType.EMBEDDED_DATA.getName();
		}

		@JsonIgnore
		@Override
		public String getNamespace() {
			return MessageElementType.EMBEDDED_DATA.getNamespace();
		}
		
		@Override
		public String getData()	{
			return data;
		}

		@Override
		public String getMaxAge() {
			return maxAge;
		}

		@Override
		public String getType() {
			return type;
		}
		
		@Override
		public String getCid() {
			return cid;
		}
		
		@Override
		public long getFileSize() {
			return fileSize;
		}

		/**
		 * Attributes are written in the order cid, max-age, type, fileSize, and string values are
		 * escaped.
		 */
		@Override
		public String toXML() {
			final StringBuilder xmlPacket = new StringBuilder();

			xmlPacket.append("<data xmlns=\"urn:xmpp:bob\"");
			if (cid != null)
				xmlPacket.append(" cid=\"").append(ElvavoStringUtils.escapeXml(cid)).append("\"");
			if (maxAge != null)
				xmlPacket.append(" max-age=\"").append(ElvavoStringUtils.escapeXml(maxAge)).append("\"");
			if (type != null)
				xmlPacket.append(" type=\"").append(ElvavoStringUtils.escapeXml(type)).append("\"");
			if (fileSize > 0)
				xmlPacket.append(" fileSize=\"").append(fileSize).append("\"");
			xmlPacket.append(">");
			xmlPacket.append(data);
			xmlPacket.append("</data>");

			return xmlPacket.toString();
		}

		public String toJsonString() {
			String result = null;
			try {
				result = JsonMapper.getMapper().writeValueAsString(this);
			} catch (JsonProcessingException jpe) {
				ElvavoLog.warn("ElvavoConnect", jpe.getMessage(), jpe);
			}
			return result;
		}

		@Nullable
		public static EmbeddedDataElement fromJson(String content) {
			EmbeddedDataElement result = null;
			try {
				result = JsonMapper.getMapper().readValue(content, EmbeddedDataElement.class);
			} catch (Throwable ex) {
				ElvavoLog.logException("ElvavoConnect", ex);
				if (ex instanceof OutOfMemoryError) {
					ElvavoLog.warn("Force to do a GC here! As OutOfMemoryError occured.");
					System.gc();
				}
			}
			return result;
		}
		
		public void setType(String type) {
			this.type = type;
		}

		public void setMaxAge(String maxAge) {
			this.maxAge = maxAge;
		}

		public void setCid(String cid) {
			this.cid = cid;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public void setData(String data) {
			this.data = data;
		}
	}

	/**
	 * Base for remote media resources. The constructor marks the inherited type as remote, and
	 * subclasses supply the network name and the metadata XML.
	 */
	public abstract static class ResourceBase extends EmbeddedResource {

		public ResourceBase() {
			type = ResourceType.remote;
		}

		@Override
		@JsonIgnore
		public abstract String getNetwork();

		@Override
		@JsonIgnore
		public abstract String getMetaDataToXML();

		@Override
		public void setMetadata(HashMap<String, String> metadata) {
			if (metadata != null) {
				for (String key : metadata.keySet()) {
					try {
						Field field = getClass().getDeclaredField(key);
						field.set(this, metadata.get(key));
					} catch (Exception ex) {
						ElvavoLog.error(getNetwork(), "setMetadata error:" + ex.getMessage());
					}
				}
			}
		}
	}

	@KeepPublicClassMembers
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class YoutubeResource extends ResourceBase {
		/**
		 * Metadata keys must match these public field names exactly, as in "videoId" or
		 * "videoName".
		 */
		public String videoId = null;

		public YoutubeResource() {
		}

		public YoutubeResource(HashMap<String, String> metadata) {
			// This call runs in the constructor body, after the field initializers have set the
			// fields to null, so the values from the map are kept.
			setMetadata(metadata);
		}

		@JsonIgnore
		@Override
		public String getNetwork() {
			return "youtube";
		}

		public String videoName = null;

		public String duration = null;

		public String thumbnail = null;

		public String viewCount = null;

		@JsonIgnore
		@Override
		public String getMetaDataToXML() {
			StringBuilder sb = new StringBuilder();
			sb.append("<metadata>");
			if (!Strings.isNullOrEmpty(videoId)) {
				sb.append("<attribute name=\"videoId\">");
				sb.append(ElvavoStringUtils.escapeXml(videoId));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(videoName)) {
				sb.append("<attribute name=\"videoName\">");
				sb.append(ElvavoStringUtils.escapeXml(videoName));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(duration)) {
				sb.append("<attribute name=\"duration\">");
				sb.append(ElvavoStringUtils.escapeXml(duration));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(thumbnail)) {
				sb.append("<attribute name=\"thumbnail\">");
				sb.append(ElvavoStringUtils.escapeXml(thumbnail));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(viewCount)) {
				sb.append("<attribute name=\"viewCount\">");
				sb.append(ElvavoStringUtils.escapeXml(viewCount));
				sb.append("</attribute>");
			}
			sb.append("</metadata>");
			return sb.toString();
		}

		/**
		 * Returns null when the JSON cannot be read; the exception is only logged.
		 */
		public static EmbeddedResource fromJson(String content) {
			YoutubeResource result = null;
			try {
				result = JsonMapper.getMapper().readValue(content, YoutubeResource.class);
			} catch (Exception jse) {
				ElvavoLog.warn("ElvavoConnect", jse.getMessage(), jse);
			}
			return result;
		}
	}

	@KeepPublicClassMembers
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ItunesResource extends ResourceBase {
		/**
		 * Metadata keys must match these field names exactly, as in "trackId" or "artworkUrl".
		 */
		public String trackId = null;

		public ItunesResource() {
		}

		public ItunesResource(HashMap<String, String> metadata) {
			setMetadata(metadata);
		}

		@JsonIgnore
		@Override
		public String getNetwork() {
			return "itunes";
		}

		public String trackName = null;

		public String artistName = null;

		public String artworkUrl = null;

		public String previewUrl = null;

		@JsonIgnore
		@Override
		public String getMetaDataToXML() {
			StringBuilder sb = new StringBuilder();
			sb.append("<metadata>");
			if (!Strings.isNullOrEmpty(trackId)) {
				sb.append("<attribute name=\"trackId\">");
				sb.append(ElvavoStringUtils.escapeXml(trackId));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(trackName)) {
				sb.append("<attribute name=\"trackName\">");
				sb.append(ElvavoStringUtils.escapeXml(trackName));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(artistName)) {
				sb.append("<attribute name=\"artistName\">");
				sb.append(ElvavoStringUtils.escapeXml(artistName));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(artworkUrl)) {
				sb.append("<attribute name=\"artworkUrl\">");
				sb.append(ElvavoStringUtils.escapeXml(artworkUrl));
				sb.append("</attribute>");
			}
			if (!Strings.isNullOrEmpty(previewUrl)) {
				sb.append("<attribute name=\"previewUrl\">");
				sb.append(ElvavoStringUtils.escapeXml(previewUrl));
				sb.append("</attribute>");
			}

			sb.append("</metadata>");
			return sb.toString();
		}

		/**
		 * Returns null on failure, after logging.
		 */
		public static EmbeddedResource fromJson(String content) {
			ItunesResource result = null;
			try {
				result = JsonMapper.getMapper().readValue(content, ItunesResource.class);
			} catch (Exception jse) {
				ElvavoLog.warn("ElvavoConnect", jse.getMessage(), jse);
			}
			return result;
		}
	}

	@KeepPublicClassMembers
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class YoukuResource extends YoutubeResource {

		public YoukuResource() {
		}

		public YoukuResource(HashMap<String, String> metadata) {
			setMetadata(metadata);
		}

		@JsonIgnore
		@Override
		public String getNetwork() {
			return "youku";
		}

		public static EmbeddedResource fromJson(String content) {
			YoukuResource result = null;
			try {
				result = JsonMapper.getMapper().readValue(content, YoukuResource.class);
			} catch (Exception jse) {
				ElvavoLog.warn("ElvavoConnect", jse.getMessage(), jse);
			}
			return result;
		}

		@Override
		public void setMetadata(HashMap<String, String> metadata) {
			if (metadata != null) {
				for (String key : metadata.keySet()) {
					try {
						Field field = getClass().getSuperclass().getDeclaredField(key);
						field.set(this, metadata.get(key));
					} catch (Exception ex) {
						ElvavoLog.error(getNetwork(), "setMetadata error:" + ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * setNickname unescapes its input and buildXml escapes on output, so the stored nickname is
	 * plain text.
	 */
	public static class XmppNickElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		private String nickname;

		@Override
		public String getElementName() {
			return MessageElementType.XMPP_NICK.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.XMPP_NICK.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public String buildXml() {
			return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\">" + ElvavoStringUtils.escapeXml(nickname) + "</" + getElementName() + ">";
		}

		public String getNickname() {
			return this.nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = ElvavoStringUtils.unescapeXml(nickname);
		}

	}

	public static class Network implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		/**
		 * A code of -1 marks the 2G, 3G and 4G categories, whose real type code must come from the
		 * Android network type. Wifi uses 10, Ethernet 1, and Unknown 0.
		 */
		public enum Category {
			Network2G("2g", -1),
			Network3G("3g", -1),
			Network4G("4g", -1),
			NetworkWifi("wifi", 10),
			NetworkEthernet("ethernet", 1),
			Unknown("", 0);

			private final String mName;
			private final int mNetworkTypeCode;

			private Category(String name, int networktypeCode) {
				this.mName = name;
				this.mNetworkTypeCode = networktypeCode;
			}

			public String getName() {
				return this.mName;
			}

			public int getNetworkTypeCode() {
				return this.mNetworkTypeCode;
			}
		}

		/**
		 * Starts as Unknown and is never null, so buildXml can always call getName on it.
		 */
		@Nonnull
		private Category category = Category.Unknown;
		/**
		 * Starts at 0, which is also the value used when an Android network type is not in the
		 * table.
		 */
		private int networkTypeCode = 0;

		// Android network type -> reported type code (hundreds digit is the generation)
		private static final Map<Integer, Integer> TYPE_CODE_MAP = new HashMap<Integer, Integer>();

		static {
			// Codes in the 200s are 2G, the 300s are 3G and the 400s are 4G. Any Android type
			// missing from this table is treated as 0 by setNetworkTypeCode.
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_GPRS, 201);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_EDGE, 202);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_CDMA, 203);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_1xRTT, 204);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_IDEN, 205);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_UMTS, 301);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_EHRPD, 302);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 303);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 304);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 305);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_HSPA, 306);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_HSUPA, 307);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_HSDPA, 308);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_HSPAP, 309);
			TYPE_CODE_MAP.put(TelephonyManager.NETWORK_TYPE_LTE, 401);
		}

		@Override
		public String getElementName() {
			return "network";
		}

		@Override
		public String getNamespace() {
			return "urn:elvavo";
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public void setCategory(@Nonnull Category category) {
			// Only non-negative codes replace the stored one. Setting a mobile category therefore
			// keeps any code already set, or 0 on a fresh instance.
			this.category = category;
			if (category.getNetworkTypeCode() >= 0) {
				this.networkTypeCode = category.getNetworkTypeCode();
			}
		}

		public void setNetworkTypeCode(int androidNetworkType) {
			// Example: LTE maps to 401, and 401 / 100 = 4 selects Network4G. An unmapped type
			// gives 0, which reaches the default branch; there it is logged and the previous
			// category is kept.
			Integer typeCode = TYPE_CODE_MAP.get(androidNetworkType);
			networkTypeCode = typeCode == null ? 0 : typeCode;

			switch (networkTypeCode / 100) {
			case 2:
				category = Category.Network2G;
				break;
			case 3:
				category = Category.Network3G;
				break;
			case 4:
				category = Category.Network4G;
				break;
			default:
				ElvavoLog.error("Unknown category for android network type code : " + androidNetworkType + " converted--> " + networkTypeCode);
				break;
			}
		}

		public int getNetworkTypeCode() {
			// A stored -1 is logged, reset to 0 and returned, so this getter can change the state
			// it reads.
			if (networkTypeCode == -1) {
				ElvavoLog.wtf("For 2/3/4G category a network type must be provided!!");
				networkTypeCode = 0;
			}
			return networkTypeCode;
		}

		public String buildXml() {
			// The type is read through getNetworkTypeCode and not from the field. Example for
			// Wi-Fi: <network category="wifi" type="10" xmlns="urn:elvavo" />.
			return "<" + getElementName() + " category=\"" + category.getName() + "\" type=\"" + getNetworkTypeCode() + "\" xmlns=\"" + getNamespace() + "\" />";
		}

		@SuppressWarnings("deprecation")
		public static Network fromContext(Context context) {
			Network result = new Network();
			switch (ElvavoNetworkUtil.getNetworkState()) {
			case Wifi:
				result.setCategory(Category.NetworkWifi);
				break;
			case Ethernet:
				result.setCategory(Category.NetworkEthernet);
				break;
			case Mobile:
				int networkType = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
				result.setNetworkTypeCode(networkType);
				break;
			default:
				result.setCategory(Category.Unknown);
				break;
			}
			return result;
		}
	}

	public static class GeolocElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		/**
		 * -1 is the default and is written as is. Values use Double.toString, so a very small
		 * value such as 0.0001 appears as "1.0E-4".
		 */
		double latitude = -1;
		double longitude = -1;

		public GeolocElement() {

		}

		public GeolocElement(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public String getElementName() {
			return MessageElementType.XMPP_GEOLOC.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.XMPP_GEOLOC.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public String buildXml() {
			return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"><lat>" + latitude + "</lat><lon>" + longitude + "</lon></" + getElementName() + ">";
		}
	}

	public static class UnsupportedElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		@Override
		public String getElementName() {
			return MessageElementType.UNSUPPORTED.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.UNSUPPORTED.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public String buildXml() {
			// An empty string, so this element adds nothing to the outgoing XML.
			return "";
		}
	}

	public static class EphemeralElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		/**
		 * -1 is the default and is written as ttl="-1" when it is not set.
		 */
		public int ttl = -1;

		public EphemeralElement() {

		}

		public EphemeralElement(int ttl) {
			this.ttl = ttl;
		}

		@Override
		public String getElementName() {
			return MessageElementType.EPHEMERAL.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.EPHEMERAL.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public String buildXml() {
			return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" ttl=\"" + ttl + "\"/>";
		}
	}

	public static class Event<T> extends org.jivesoftware.smack.packet.DefaultPacketExtension implements ElvavoMessage.MessageElement {
		public enum EventType {
			UserProfile,
		}

		/**
		 * getItems returns this live list and not a copy.
		 */
		public ArrayList<T> items = null;
		public EventType eventType;

		public Event(String elementName, String namespace, EventType eventType) {
			super(elementName, namespace);
			this.eventType = eventType;
			this.items = new ArrayList<T>();
		}

		public void addItem(T item) {
			this.items.add(item);
		}

		public ArrayList<T> getItems() {
			return this.items;
		}

		/**
		 * Returns an empty string, so an event and its items add nothing to the outgoing XML.
		 */
		public String toXml() {
			return "";
		}

		@Override
		public CharSequence toXML() {
			return toXml();
		}
	}

	/**
	 * The chat state is the element name itself, as in <composing xmlns="..."/>.
	 */
	public static class ChatStateElement extends org.jivesoftware.smack.packet.DefaultPacketExtension implements ElvavoMessage.MessageElement {

		public ChatStateElement(String elementName, String namespace) {
			super(elementName, namespace);
		}

		/**
		 * Uses the namespace of CHATSTATES_ACTIVE whatever state name is given.
		 */
		public ChatStateElement(String elementName) {
			super(elementName, MessageElementType.CHATSTATES_ACTIVE.getNamespace());
		}

		public String getState() {
			return this.getElementName();
		}

		public String toXml() {
			return "<" + this.getState() + " xmlns=\"" + this.getNamespace() + "\"/>";
		}

		@Override
		public CharSequence toXML() {
			return toXml();
		}
	}

	/**
	 * Keeps all tags as one comma-joined string under the value key "tags".
	 */
	public static class TagsElement extends org.jivesoftware.smack.packet.DefaultPacketExtension implements ElvavoMessage.MessageElement {

		public TagsElement(String elementName, String namespace) {
			super(elementName, namespace);
		}

		public TagsElement(String tags) {
			super(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
			addTag(tags);
		}

		public String[] getTagArray() {
			String tags = getTags();
			// String.split drops trailing empty strings, so "a,b," gives ["a", "b"]. Null is
			// returned when no tags have been set.
			if (tags != null)
				return tags.split(",");
			else
				return null;
		}

		public String getTags() {
			return getValue("tags");
		}

		public void setTags(String tags) {
			setValue("tags", tags);
		}

		public void addTag(String tag) {
			// The new tag is appended after a comma; duplicate tags are not removed.
			String existingTags = getTags();
			if (existingTags == null) {
				setTags(tag);
			} else {
				setTags(existingTags + "," + tag);
			}
		}

		public boolean isSystemTag() {
			String tags = getTags();
			// This is a substring check on the whole joined string, so any tag that contains
			// "system" or "notification" counts.
			return tags != null && (tags.contains("system") || tags.contains("notification"));
		}

		public String toXml() {
			return "<" + this.getElementName() + " xmlns=\"" + this.getNamespace() + "\">" + getValue("tags") + "</" + this.getElementName() + ">";
		}

		@Override
		public CharSequence toXML() {
			return toXml();
		}
	}

	public static class DelayElement extends org.jivesoftware.smack.packet.DefaultPacketExtension implements ElvavoMessage.MessageElement {

		public DelayElement() {
			super(MessageElementType.XMPP_DELAY.getName(), MessageElementType.XMPP_DELAY.getNamespace());
		}

		public String getStamp() {
			return getValue("stamp");
		}

		public void setStamp(String stamp) {
			setValue("stamp", stamp);
		}

		/**
		 * Parses the stamp with the shared date format from ElvavoStringUtils. A ParseException
		 * prints its stack trace and null is returned.
		 */
		public Date getDate() {
			String stampStr = getStamp();
			DateFormat dateFormat = ElvavoStringUtils.getDateFormat();
			Date date = null;
			try {
				date = dateFormat.parse(stampStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date;
		}
	}

	public static class MessageAddresses extends org.jivesoftware.smack.packet.DefaultPacketExtension implements ElvavoMessage.MessageElement {

		public enum Type {
			to, cc, bcc;

			/**
			 * A name that is not a constant falls back to bcc, so an unknown type read back from a
			 * value is treated as blind copy.
			 */
			public static Type fromString(String code) {
				Type type;
				try {
					type = Type.valueOf(code);
				} catch (IllegalArgumentException ex) {
					type = Type.bcc;
				}
				return type;
			}
		}

		public MessageAddresses() {
			super(MessageElementType.ELVAVO_ADDRESSES.getName(), MessageElementType.ELVAVO_ADDRESSES.getNamespace());
		}

		public void addAddress(Type type, String jid) {
			// The JID is the key and the type name is the value. Adding the same JID again
			// replaces its type.
			setValue(jid, type.name());
		}

		public Type getAddressType(String jid) {
			String type = getValue(jid);
			return Type.fromString(type);
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * Each stored JID is read back through getAddressType and written as one address element,
		 * with the JID escaped.
		 */
		public String buildXml() {
			StringBuilder addresses = new StringBuilder();
			addresses.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
			for (String key : getNames()) {
				addresses.append("<address type=\"").append(getAddressType(key).name()).append("\" jid=\"").append(ElvavoStringUtils.escapeXml(key)).append("\" />");
			}
			addresses.append("</").append(getElementName()).append(">");
			return addresses.toString();
		}
	}

	public static class GroupJoinedElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		/**
		 * Hash sets drop duplicates using the elements' equals and hashCode, and their iteration
		 * order is not defined. The order of rooms and members in the XML can therefore change
		 * between runs.
		 */
		Set<GroupInfo> chatRooms = Sets.newHashSet();
		Set<ElvavoChatMember> members = Sets.newHashSet();

		@Override
		public String getElementName() {
			return MessageElementType.GROUP_JOINED.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP_JOINED.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * Uses the literal names "joined" and "urn:elvavo:group" rather than the getters. All
		 * rooms are written first and all members after them.
		 */
		public String buildXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<joined xmlns=\"urn:elvavo:group\">");
			for (GroupInfo chatRoom : chatRooms) {
				builder.append(chatRoom.toXmlString());
			}
			for (ElvavoChatMember member : members) {
				builder.append(member.toXml());
			}
			builder.append("</joined>");
			return builder.toString();
		}

		public void addMember(ElvavoChatMember member) {
			this.members.add(member);
		}

		public Set<ElvavoChatMember> getMembers() {
			// Returns a read-only view, so members added later appear in it.
			return Collections.unmodifiableSet(members);
		}

		public void addChatRoom(GroupInfo chatRoom) {
			if (!chatRooms.contains(chatRoom)) {
				this.chatRooms.add(chatRoom);
			}
		}

		public Set<GroupInfo> getChatRooms() {
			return Collections.unmodifiableSet(chatRooms);
		}

	}

	public static class GroupLeftElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		Set<ElvavoChatMember> members = Sets.newHashSet();

		@Override
		public String getElementName() {
			return MessageElementType.GROUP_LEFT.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP_LEFT.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * Writes the literal element "left" in the group namespace, with one entry per member in
		 * hash-set order.
		 */
		public String buildXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<left xmlns=\"urn:elvavo:group\">");
			for (ElvavoChatMember member : members) {
				builder.append(member.toXml());
			}
			builder.append("</left>");
			return builder.toString();
		}

		public void addMember(ElvavoChatMember member) {
			this.members.add(member);
		}

		public Set<ElvavoChatMember> getMembers() {
			return Collections.unmodifiableSet(members);
		}

	}

	public static class GroupRolesElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		Set<ElvavoChatMember> roles = Sets.newHashSet();

		@Override
		public String getElementName() {
			return MessageElementType.GROUP_ROLES.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP_ROLES.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * Writes the literal element "roles", with each member's XML in hash-set order.
		 */
		public String buildXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<roles xmlns=\"urn:elvavo:group\">");
			for (ElvavoChatMember role : roles) {
				builder.append(role.toXml());
			}
			builder.append("</roles>");
			return builder.toString();
		}

		public void addRole(ElvavoChatMember role) {
			this.roles.add(role);
		}

		public Set<ElvavoChatMember> getRoles() {
			return Collections.unmodifiableSet(roles);
		}

	}

	public static class GenericElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		private String id;
		private String elementName;
		private String namespace;

		public GenericElement() {
		}

		public GenericElement(String elementName, String namespace, String id) {
			this.id = id;
			this.elementName = elementName;
			this.namespace = namespace;
		}

		/**
		 * Preconditions.checkNotNull throws NullPointerException for a null type. The id stays
		 * null, so no id attribute is written.
		 */
		public GenericElement(MessageElementType messageElementType) {
			Preconditions.checkNotNull(messageElementType);
			this.id = null;
			this.elementName = messageElementType.getName();
			this.namespace = messageElementType.getNamespace();
		}

		public String getId() {
			return id;
		}

		@Override
		public String getElementName() {
			return elementName;
		}

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public CharSequence toXML() {
			return toXml();
		}

		/**
		 * Always produces an empty element with an open and a close tag. The id is optional and
		 * escaped.
		 */
		public String toXml() {
			StringBuilder xml = new StringBuilder();
			xml.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
			if (id != null) {
				xml.append(" id=\"").append(ElvavoStringUtils.escapeXml(id)).append("\"");
			}
			xml.append(">");
			xml.append("</").append(elementName).append(">");
			return xml.toString();
		}
	}

	public static class MessageThemeElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {

		private String theme = null;

		@Override
		public String getElementName() {
			return MessageElementType.MESSAGE_THEME.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.MESSAGE_THEME.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public String buildXml() {
			// The theme is escaped before it is written as the element text.
			return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\">" + ElvavoStringUtils.escapeXml(getTheme()) + "</" + getElementName() + ">";
		}

		public String getTheme() {
			return this.theme;
		}

		public void setTheme(String theme) {
			this.theme = theme;
		}

	}
	
	public static class GroupVersionElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		long version = -1;
		
		@Override
		public String getElementName() {
			return MessageElementType.GROUP.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}
		
		public String buildXml() {
			// Writes no xmlns attribute. The default of -1 is written as version="-1".
			return "<group version=\"" + version + "\" />";
		}
		
		public void setVersion(long version) {
			this.version = version;
		}
		
		public long getVersion() {
			return version;
		}
	}
	
	public static class GroupPropertiesElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		Map<String, GroupProperty> properties = Maps.newHashMap();

		@Override
		public String getElementName() {
			return MessageElementType.GROUP_PROPERTIES.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP_PROPERTIES.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * Properties come out in the map's unspecified order.
		 */
		public String buildXml() {
			StringBuilder sb = new StringBuilder();
			sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
			for (GroupProperty item: properties.values()) {
				sb.append(item.toXml());
			}
			sb.append("</").append(getElementName()).append(">");
			return sb.toString();
		}

		public void addProperty(String name, String value, String setOn) {
			// Name and value must be non-null, and Preconditions throws NullPointerException
			// otherwise; setOn may be null. Properties are keyed by name, so adding the same name
			// again replaces the earlier one.
			Preconditions.checkNotNull(name);
			Preconditions.checkNotNull(value);
			this.properties.put(name, new GroupProperty(name, value, setOn));
		}

		public Collection<GroupProperty>getProperties() {
			return Collections.unmodifiableCollection(properties.values());
		}
	}

	public static class GroupProperty {
		String name;
		String value;
		String setOn;

		public GroupProperty() {
		}

		public GroupProperty(String name, String value, String setOn) {
			this.name = name;
			this.value = value;
			this.setOn = setOn;
		}

		/**
		 * For the groupImage property, the value attribute holds the "[image]" placeholder and the
		 * real value goes into the element text. For every other name, the value goes in the
		 * attribute and the body is empty. Example: subject "Hi" with no setOn gives <property
		 * name="subject" value="Hi" ></property>.
		 */
		public String toXml() {
			StringBuilder sb = new StringBuilder();
			sb.append("<property name=\"").append(ElvavoStringUtils.escapeXml(name)).append("\" ");
			if (!ElvavoChatRoom.Property.groupImage.getPropertyName().equals(name)) {
				sb.append("value=\"").append(ElvavoStringUtils.escapeXml(value)).append("\" ");
			} else {
				sb.append("value=\"[image]\" ");
			}
			if (setOn != null) {
				sb.append("setOn=\"").append(ElvavoStringUtils.escapeXml(setOn)).append("\" ");
			}
			sb.append(">");
			if (ElvavoChatRoom.Property.groupImage.getPropertyName().equals(name)) {
				sb.append(ElvavoStringUtils.escapeXml(value));
			}
			sb.append("</property>");
			return sb.toString();
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
	
	public static class GroupErrorElement implements ElvavoMessage.MessageElement, org.jivesoftware.smack.packet.PacketExtension {
		private String code = null;
		private String message = null; // element text
		
		@Override
		public String getElementName() {
			return MessageElementType.GROUP_ERROR.getName();
		}

		@Override
		public String getNamespace() {
			return MessageElementType.GROUP_ERROR.getNamespace();
		}

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		/**
		 * TextUtils.isEmpty is true for both null and "", so an empty code or message is left out
		 * and the result is at least <error xmlns="..."></error>.
		 */
		public String buildXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<error xmlns=\"").append(getNamespace()).append("\"");
			if (!TextUtils.isEmpty(code)) {
				builder.append(" code=\"");
				builder.append(ElvavoStringUtils.escapeXml(code));
				builder.append("\"");
			}
			builder.append(">");

			if (!TextUtils.isEmpty(message)) {
				builder.append(ElvavoStringUtils.escapeXml(message));
			}

			builder.append("</error>");

			return builder.toString();
		}

		public void setCode(String code) {
			this.code = code;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}
}
