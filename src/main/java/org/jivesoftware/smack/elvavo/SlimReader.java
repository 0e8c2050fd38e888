/*
 * Wraps a character Reader so that the opening tag of the first chunk is decoded from slim form,
 * while everything after it passes through unchanged. The first call to read(char[],int,int) reads
 * up to 4096 chars and tries to decode the first tag. It then serves the result from buffer across
 * as many calls as needed, and after that falls back to the source. The other read overloads go
 * straight to the source and skip this header step. reset clears headerDone, so the next bulk read
 * decodes a header again.
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;

public class SlimReader extends Reader {
    private final Reader source;
	private final SlimCodec slimMap;

	private boolean headerDone = false;
	private char[] buffer = null;
	private int bufferPos = -1;
    private int bufferLength = 0;

	public SlimReader(Reader source, SlimCodec slimMap) {
		this.source = source;
		this.slimMap = slimMap;
	}

    @Override
    public void mark(int limit) throws IOException {
        source.mark(limit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
	public int read() throws IOException {
		return source.read();
	}
	
	@Override
	public int read(@Nonnull char[] cbuf) throws IOException {
		return source.read(cbuf);
	}

    @Override
    public boolean ready() throws IOException {
        return source.ready();
    }

    @Override
    public void reset() throws IOException {
        source.reset();
        this.headerDone = false;
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int read(@Nonnull CharBuffer target) throws IOException {
        return source.read(target);
    }

    @Override
	public void close() throws IOException {
		source.close();
	}
	
	@Override
	public int read(@Nonnull char[] cbuf, int off, int len) throws IOException {
		int count = 0;
		if (!headerDone) {
			buffer = new char[4096];
			bufferPos = 0;
			int ch = source.read(buffer, 0, 4096);
			// When the chunk starts with a tag but does not end on '>', one more read tries to
			// complete it so the header tag is not cut off; for example, after 10 chars there is
			// room for 4086 more.
			if (ch > 0 && buffer[0] == '<' && buffer[ch - 1] != '>') {
				int more = source.read(buffer, ch, 4096 - ch);
				if (more > 0) {
					ch += more;
				}
			}

			headerDone = true;

			if (ch <= 0) {
                buffer = null;
                return ch;
            }

			// Null unless the first tag decodes to stream:stream; the chunk is then served as read.
			String convertedTag = convertHeader(String.valueOf(buffer, 0, ch));
			if (convertedTag == null) {
                convertedTag = String.valueOf(buffer, 0, ch);
            }
            buffer = convertedTag.toCharArray();
            bufferLength = convertedTag.length();
		}

		if (buffer != null) {
			// Copies at most len chars per call. Once the buffer is used up it is dropped, and
			// later reads go to the source.
			for (count = 0; ((bufferPos + count) < bufferLength) && (count < len); count++) {
				cbuf[off + count] = buffer[bufferPos + count];
            }
			if (bufferPos + count == bufferLength) {
                buffer = null;
            } else {
                bufferPos += count;
            }
		} else {
            count = source.read(cbuf, off, len);
        }
		
		return count;
	}
	
	private String convertHeader(String str) {
		Matcher m = SlimTagConverter.cdataOrTagPattern.matcher(str);
		if (m.find()) {
			String tag = m.group(3);
			if (tag != null) {
				StringBuffer sb = new StringBuffer();
				StringBuilder nameTemp = new StringBuilder();
				m.appendReplacement(sb, "");
				sb.append(SlimTagConverter.convertTag(tag, nameTemp, slimMap, false));
				if ("stream:stream".equals(slimMap.decodeTag(nameTemp.toString()))) {
					m.appendTail(sb);
					return sb.toString();
				}
			}
		}
	
		return null;
	}
}
