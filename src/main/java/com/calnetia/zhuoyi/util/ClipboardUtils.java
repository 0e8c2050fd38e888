/*
 * Thin wrappers over the system ClipboardManager that trim text in both directions. copy puts the
 * trimmed string on the clipboard as an unlabelled plain-text clip. paste reads only the first
 * clip item, turns it into text and trims it, and returns null when the clipboard holds nothing.
 */
package com.calnetia.zhuoyi.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    public static void copy(String text, Context context) {

        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip label is null, and text must not be null because trim() is called on it.
        ClipData clip = ClipData.newPlainText(null, text.trim());
        clipboard.setPrimaryClip(clip);
    }

    public static String paste(Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        String pasteData = null;
        ClipData clipData = clipboard.getPrimaryClip();

        // Both an absent clip and a clip with zero items return null.
        if(null != clipData && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            // coerceToText turns non-text items, such as a URI or an intent, into text, so only
            // the first item of a multi-item clip is returned.
            pasteData = item.coerceToText(context).toString().trim();
        }
        return pasteData;
    }
}
