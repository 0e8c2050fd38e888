package com.elvavo.json;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.elvavo.ElvavoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ElvavoURLSpan extends URLSpan {
    private static final String TAG = ElvavoURLSpan.class.getSimpleName();
    
    private static final Pattern inappPattern = Pattern.compile("^inapp://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Once the listener is garbage-collected, handleInappLink behaves as if none had been set.
     */
    private static WeakReference<InappLinkListener> urlResponder = null;
    
    protected ElvavoURLSpan () {
        super((String) null);
    }
    
    @Override
    public void onClick(View widget) {
        final String url = getURL();
        
        ElvavoLog.debug("ElvavoURLSpan.onClick() URL:" + url);

        // The default URLSpan handling runs only when the in-app path declines: the URL is not
        // inapp, no listener is present, or the target is empty.
        if (!handleInappLink(url)) {
            try {
                super.onClick(widget);
            }
            catch(ActivityNotFoundException e) {
                ElvavoLog.error(e.toString());
            }
        }
    }

    /**
     * Returns true only when the URL matched, a listener was present and the target after the
     * scheme is non-empty. The listener is then called synchronously on the caller's thread.
     */
    public static boolean handleInappLink(String url) {
        if((null != url) && (inappPattern.matcher(url).matches())) {
            if (null != urlResponder) {
                InappLinkListener responder = urlResponder.get();
                
                if (null != responder) {
                    String link = url.substring("inapp://".length());
                    
                    ElvavoLog.debug(TAG, "link=" + url + " target=" + link);
                    
                    if (TextUtils.isEmpty(link)) {
                        ElvavoLog.error(TAG, "Parsing Error! Do nothing!");
                        return false;
                    }
                    
                    Map<String, String> queries = new HashMap<String, String>();
                    List<String> paths = new ArrayList<String>();
                    // Worked example: "shop/item?id=5&x#buy" gives action "buy", queries {id=5,
                    // x=""} and paths [shop, item].
                    final String action = parseLink(link, queries, paths);                
                    
                    ElvavoLog.debug(TAG, "action=" + action  + " queries=" + queries + " paths=" + paths);
                    responder.onInappLink(action, queries, paths);
                   
                    return true;
                }
            }
            
            ElvavoLog.error(TAG, "_urlResponder is not set!");
            return false;
        }
        
        ElvavoLog.error(TAG, "url=" + url + "  Not match inapp link pattern!");
        return false;
    }
    
    private static String parseLink(String url, Map<String, String> queries, List<String> paths) {
        
        String action = null;
        
        // seperate into action and rest path
        String[] chunks = url.split("#");
        // With no '#', or with two or more, action stays null; "a#b#c" gives action null and path
        // "a".
        if (chunks.length == 2) {
            action = chunks[1];
        }
        
        // parse path
        parsePath(chunks.length > 0 ? chunks[0] : "", queries, paths);
        
        ElvavoLog.debug("", "");
        return action;
    }
    
    private static void parsePath (String path, Map<String, String> queries, List<String> paths) {
        // Queries are read only when there is exactly one '?'. "p?a=1?b" splits into three pieces,
        // so no queries are read and only "p" is used as the path.
        String[] chunks = path.split("\\?");
        if (chunks.length == 2) {
            parseQuery(chunks[1], queries);
        }
        
        // Splitting on '/' keeps inner empty segments but not trailing ones, so "a//b/" gives [a,
        // , b]. An empty path adds one empty string.
        Collections.addAll(paths, (chunks.length > 0 ? chunks[0] : "").split("/"));
    }
    
    private static void parseQuery (String query, Map<String, String> queries) {
        if (null == query || query.length() == 0) return;
        
        String[] chunks = query.split("&");
        
        for (String chunk : chunks) {
            // A chunk without '=' maps its key to "". For "a=1=2" only "1" is kept as the value,
            // and the text after the second '=' is not stored.
            String[] keyValue = chunk.split("=");
            String key = keyValue[0];
            String value = "";
            
            if (keyValue.length > 1) {
                value = keyValue[1];
            }
            
            // A later duplicate key overwrites the earlier value in the map.
            queries.put(key, value);
        }
    }
}
