/*
 * Holds the PrefValue handles, each built from a fixed key string, that this package uses for
 * stored settings. M800SDKImpl reads virtualPrefixKey as the JID prefix, and it reads and sets
 * msmeLoggerEnabledKey to switch call-engine logging.
 */
package com.m800.sdk.common;

import com.elvavo.database.PrefValue;

class Keys {

    static class NetworkKeys {
        static final PrefValue networkIdKey = new PrefValue("com.elvavo.user.source.network.id");
        static final PrefValue networkDisplayNameKey = new PrefValue("com.elvavo.user.source.network.display.name");
        static final PrefValue networkLanguageKey = new PrefValue("com.elvavo.user.source.network.language");
        static final PrefValue virtualPrefixKey = new PrefValue("com.elvavo.service.voip.virtual.prefix");
    }

    static class LoggerKeys {
        static final PrefValue msmeLoggerEnabledKey = new PrefValue("com.m800.msme.logger.enabled");
    }
}
