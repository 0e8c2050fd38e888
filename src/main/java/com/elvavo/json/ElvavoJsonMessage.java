/*
 * Holds static link-matching patterns, a shared center-alignment span, an empty callback slot and
 * a link span subclass that draws without an underline.
 */
package com.elvavo.json;

import android.text.Layout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;

import java.util.regex.Pattern;

public class ElvavoJsonMessage {
    
    public interface MessageCallback {}
    
    private static final Pattern linkPattern = Pattern.compile("(inapp|http[s]?)\\://[\\S]+(?<=[^\\.])",Pattern.CASE_INSENSITIVE);
    
    private static final AlignmentSpan centerAlignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
    private static final Pattern httpPattern = Pattern.compile("http[s]?://.*", Pattern.CASE_INSENSITIVE);

    private static MessageCallback callback = null;
    
    /**
     * An extended {@link ElvavoURLSpan} which has no underline on the link.
     */
    private static class URLSpanNoUnderline extends ElvavoURLSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Runs after super, which sets the link colour and turns the underline on, so only the
            // underline is undone.
            ds.setUnderlineText(false);
        }
    }   
}
