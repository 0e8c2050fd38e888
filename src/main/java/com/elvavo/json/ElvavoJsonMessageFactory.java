/*
 * Recognizes text shaped as a JSON array of arrays of objects, the layout that
 * ElvavoJsonMessageClass models as rows of EmbeddedJsonElement.
 */
package com.elvavo.json;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ElvavoJsonMessageFactory {
    /**
     * Matches the whole string, allowing whitespace around each bracket, and DOTALL lets the
     * object body span lines. So " [[{"a":1}]] " matches, but "[{"a":1}]" does not.
     */
    private static final Pattern jsonMessagePattern = Pattern.compile("^[\\s]*\\[[\\s]*\\[[\\s]*\\{.*\\}[\\s]*\\][\\s]*\\][\\s]*$", Pattern.DOTALL);
    private static class ElvavoJsonMessageClass extends ArrayList<ArrayList<EmbeddedJsonElement>> {
        private static final long serialVersionUID = -8934555135902819539L;
    }
    
    public static boolean isJsonMessage(String chatMsg) {
        return chatMsg != null && jsonMessagePattern.matcher(chatMsg).matches();
    }
}
