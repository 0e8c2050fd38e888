/*
 * Writer wrapper that turns outgoing XML into slim form before passing it to the delegate, when
 * the codec is enabled. Each write converts only the text of that call, so a tag split across two
 * writes is not matched as a tag. Listeners see the original text and then, when slimming, the
 * converted text prefixed with [SLIM].
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jivesoftware.smack.util.WriterListener;

public class SlimWriter extends Writer {
	/**
	 * Elements whose CDATA content is passed through encodeText; CDATA under any other element is
	 * copied as is.
	 */
	private static final String[] cdataTags = new String[] { "elvavo-request", "elvavo-response", "query" };
	
	private Writer delegate = null;
	private SlimCodec slimMap = null;
	
	private final List<WriterListener> listeners = new ArrayList<>();
	
	public SlimWriter(Writer writer, SlimCodec slimMap) {
		this.delegate = writer;
		this.slimMap = slimMap;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		String str = String.valueOf(cbuf, off, len);
		notifyListeners(str);

        if (!slimMap.isEnabled()) {
            delegate.write(cbuf, off, len);
        } else {
            String new_str = convertToSlim(str);
            delegate.write(new_str.toCharArray(), 0, new_str.length());
            notifyListeners("[SLIM]" + new_str);
        }
	}

	@Override
	public void flush() throws IOException {
		delegate.flush();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
	
	/**
	 * Copies the listener list under the lock and calls the listeners outside it, so a listener
	 * can add or remove listeners without a ConcurrentModificationException.
	 */
	private void notifyListeners(String s) {
		WriterListener[] copy = null;
		synchronized (listeners) {
			copy = new WriterListener[listeners.size()];
			listeners.toArray(copy);
		}
		for(WriterListener l : copy)
			l.write(s);
	}
	
	public void addListener(WriterListener l) {
		if (l != null) {
			synchronized (listeners) {
				if (!listeners.contains(l))
					listeners.add(l);
			}
		}
	}
	
	public void removeListener(WriterListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	private String convertToSlim(String str) {
		Matcher m = SlimTagConverter.cdataOrTagPattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		// Unmapped name of the most recent tag in this write, which decides whether a following
		// CDATA section is encoded. It starts null on each call, so CDATA at the start of a write
		// is never encoded.
		String tagName = null;

		while (m.find()) {
			String tag = m.group(3);
			if (tag == null) {
                boolean hasMatch = false;
                for (String n : SlimWriter.cdataTags) {
                    if (n.equals(tagName)) {
                        hasMatch = true;
                        break;
                    }
                }

                if (hasMatch) {
					String cdata = m.group(2);
					m.appendReplacement(sb, "<![CDATA[");
					sb.append(slimMap.encodeText(cdata));
					sb.append("]]>");
				} else {
					String match = m.group(1);
					m.appendReplacement(sb, "");
					sb.append(match);
				}
			} else {
				StringBuilder nameTemp = new StringBuilder();
				m.appendReplacement(sb, "");
				sb.append(convertSlimTag(tag, nameTemp));
				tagName = nameTemp.toString();
			}
		}
		m.appendTail(sb);

		return sb.toString();
	}

	private String convertSlimTag(String tag, StringBuilder tagName) {
		String new_tag;
		
		try {
			new_tag = SlimTagConverter.convertTag(tag, tagName, slimMap, true);
		} catch(Exception ex) {
			// A tag the converter cannot parse is sent unchanged and reported to the listeners.
			new_tag = tag;
			notifyListeners("[ERROR]!!!!!!!!!!!!Error on slim XML tag : " + tag);
		}
		
		return new_tag;
	}
}
