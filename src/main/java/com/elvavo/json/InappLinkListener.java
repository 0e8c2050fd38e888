/*
 * Callback that receives an in-app link already split by ElvavoURLSpan into an action (possibly
 * null), a query map and path segments.
 */
package com.elvavo.json;

import java.util.List;
import java.util.Map;

public interface InappLinkListener {
    public void onInappLink (String action, Map<String, String> queries, List<String> paths);
}
