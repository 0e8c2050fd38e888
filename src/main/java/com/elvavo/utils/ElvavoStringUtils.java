package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoStringUtils extends org.jivesoftware.smack.util.StringUtils {

	/**
	 * Paired by index with XML_ENTITIES. The replace loops map group i to index i-1, so both
	 * arrays must keep the same order and length. "&" is matched in the same pass as the others,
	 * so entities produced here are not escaped twice.
	 */
	private static final String[] XML_CHARS = { "&", "<", ">", "\"", "'" };
	private static final String[] XML_ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

	public static final Pattern escapePattern = Pattern.compile(buildAlternation(XML_CHARS));

	/**
	 * Unescaping is a single pass, so "&amp;lt;" becomes "&lt;", not "<".
	 */
	public static final Pattern unescapePattern = Pattern.compile(buildAlternation(XML_ENTITIES));

	/**
	 * Listed from narrowest to widest, because findBestEncoding tries them in this order.
	 */
	public enum StringEncoding {

		ASCII("US-ASCII", 7),
		LATIN1("ISO-8859-1", 8),
		UCS2("ISO-10646-UCS-2", 16);

		private final String mEncoding;
		private final int mCharBitSize;

		StringEncoding(String encoding, int charSize) {
			mEncoding = encoding;
			mCharBitSize = charSize;
		}

		public int getCharBitSize() {
			return mCharBitSize;
		}

		public String getEncoding() {
			return mEncoding;
		}
	}

	public static DateFormat getDateFormat() {
		return getDateFormat(false);
	}
	
	/**
	 * @param returnTimeAfterCurrectTime Whether a parsed time after the current time is returned as it is,
	 * instead of the current time.
	 */
	public static DateFormat getDateFormat(boolean returnTimeAfterCurrectTime) {
		// A new instance is made per call because SimpleDateFormat is not thread safe. Times are
		// written in GMT with milliseconds, and Locale.US keeps the digits and separators fixed.
		SimpleDateFormat sdf = new ElvavoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US, returnTimeAfterCurrectTime);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf;
	}

	public static String escapeXml(String input) {
		if (Strings.isNullOrEmpty(input)) {
			return input;
		}

		Matcher matcher = escapePattern.matcher(input);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {
			int i = 1;
			// Stops at the first group that matched. If none of the earlier groups did, the last
			// one must have, and i ends at groupCount.
			while (i < matcher.groupCount()) {
				if (matcher.group(i) != null) {
					break;
				}
				i++;
			}
			matcher.appendReplacement(buffer, XML_ENTITIES[i - 1]);
		}

		matcher.appendTail(buffer);

		return buffer.toString();
	}

	public static String unescapeXml(String input) {
		if (Strings.isNullOrEmpty(input)) {
			return input;
		}

		Matcher matcher = unescapePattern.matcher(input);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {
			int i = 1;
			while (i < matcher.groupCount()) {
				if (matcher.group(i) != null) {
					break;
				}
				i++;
			}
			matcher.appendReplacement(buffer, XML_CHARS[i - 1]);
		}

		matcher.appendTail(buffer);

		return buffer.toString();
	}

	private static String buildAlternation(Object[] values) {
		StringBuilder builder = new StringBuilder();
		for (Object value : values) {
			if (builder.length() > 0) {
				builder.append("|");
			}
			builder.append("(");
			builder.append(value);
			builder.append(")");
		}
		return builder.toString();
	}

	@Nonnull
	public static StringEncoding findBestEncoding(@Nullable String input) {
		StringEncoding encoding = StringEncoding.ASCII;
		StringEncoding[] encodings = StringEncoding.values();
		// Returns the first encoding that can encode the input. If none can, or the input is null,
		// it logs and returns UCS2, the last one.
		for (int i = 0; !canEncode(input, encoding); encoding = encodings[i]) {
			i++;
			if (i < encodings.length) {
				continue;
			}
			ElvavoLog.wtf("No encoding can handle this string ?! - " + input);
			break;
		}
		return encoding;
	}

	/**
	 * Null input gives false. An encoding error is logged and also gives false.
	 */
	public static boolean canEncode(@Nullable String input, @Nonnull StringEncoding encoding) {
		boolean canEncode = false;
		if (input != null) {
			try {
				canEncode = Charset.forName(encoding.getEncoding()).newEncoder()
						.canEncode(input);
			} catch (Exception e) {
				ElvavoLog.error("Error on trying encode!", e);
			}
		}
		return canEncode;
	}

	/*
	 * JID helpers, on top of the parsers of the Smack StringUtils this class extends.
	 */

	/**
	 * The bare address in lower case, the form JIDs are stored and compared in.
	 */
	@Nullable
	public static String normalizeJid(@Nullable String jid) {
		return jid == null ? null : parseBareAddress(jid).toLowerCase(Locale.US);
	}

	@Nullable
	public static String normalize(@Nullable String jid) {
		return normalizeJid(jid);
	}

	@Nullable
	public static String getBareJid(@Nullable String jid) {
		return jid == null ? null : parseBareAddress(jid);
	}

	@Nullable
	public static String toBareJid(@Nullable String jid) {
		return getBareJid(jid);
	}

	/**
	 * Returns the JID when it carries a resource, null otherwise.
	 */
	@Nullable
	public static String parseFullJid(@Nullable String jid) {
		return jid == null || parseResource(jid).length() == 0 ? null : jid;
	}

	/**
	 * The node part, which is the user ID of the account.
	 */
	@Nullable
	public static String extractUserId(@Nullable String jid) {
		return jid == null ? null : parseName(jid);
	}

	@Nullable
	public static String extractUsername(@Nullable String jid) {
		return extractUserId(jid);
	}

	@Nullable
	public static String getUsername(@Nullable String jid) {
		return extractUserId(jid);
	}

	@Nullable
	public static String getUsernameFromJid(@Nullable String jid) {
		return extractUserId(jid);
	}

	/**
	 * The node part of an SMS member's JID is the phone number.
	 */
	@Nullable
	public static String jidToPhoneNumber(@Nullable String jid) {
		return extractUserId(jid);
	}

	/**
	 * The domain part, which is the carrier of the account.
	 */
	@Nullable
	public static String extractCarrier(@Nullable String jid) {
		return jid == null ? null : parseServer(jid);
	}

	@Nullable
	public static String getCarrierName(@Nullable String jid) {
		return extractCarrier(jid);
	}

	@Nullable
	public static String getCarrierFromJid(@Nullable String jid) {
		return extractCarrier(jid);
	}

	@Nullable
	public static String normalizeCarrierName(@Nullable String jid) {
		return jid == null ? null : parseServer(jid).toLowerCase(Locale.US);
	}

	/**
	 * Undoes the escaping of characters that a JID node cannot hold (XEP-0106).
	 */
	@Nullable
	public static String decodeAddress(@Nullable String address) {
		return address == null ? null : unescapeNode(address);
	}

	/**
	 * Incoming message text may still carry XML entities.
	 */
	@Nullable
	public static String convertIncomingText(@Nullable String text) {
		return unescapeXml(text);
	}
}
