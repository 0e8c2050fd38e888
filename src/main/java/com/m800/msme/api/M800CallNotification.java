/*
 * Reads call-related push notification extras from an Android Bundle and builds an IntentFilter
 * for the matching broadcasts. The static helpers look up fixed keys in the Bundle, and the
 * private enum supplies each notification kind's short type code and dotted alias. Type checks
 * first read the type string through getType, then compare it against both strings of one enum
 * constant. Every Bundle reader returns null or false when given a null Bundle, despite the
 * Nonnull annotations.
 */
package com.m800.msme.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class M800CallNotification {
    /**
     * Covers only IncomingCall and MissedCall, not the social variants. Actions are
     * package-prefixed, e.g. "com.example.app.com.elvavo.notification.incoming.call".
     */
    public static IntentFilter getIntentFilterForM800CallNotifications(Context ctx) {
        // Each action is the package name, a dot and the alias, so a receiver using this filter
        // only matches broadcasts built the same way with the same Context.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(ctx));
        mFilter.addAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(ctx));
        return mFilter;
    }

    /**
     * Gives true if the type string equals either the short code or the alias of IncomingCall. It
     * gives false if the type is one of the social variants.
     */
    public static boolean isIncomingCallNotification(@Nonnull Bundle extras) {
        boolean result = false;
        if (extras != null) {
            String type = getType(extras);
            if (type != null) {
                result = ElvavoPushNotificationType.IncomingCall.equalsByName(type);
            }
        }
        return result;
    }

    public static boolean isMissedCallNotification(@Nonnull Bundle extras) {
        boolean result = false;
        if (extras != null) {
            String type = getType(extras);
            if (type != null) {
                result = ElvavoPushNotificationType.MissedCall.equalsByName(type);
            }
        }
        return result;
    }

    /**
     * Only the exact value "M800PushService" under the "sender" key counts. Comparison is
     * case-sensitive, and a missing key gives false.
     */
    public static boolean isPushedByM800(@Nonnull Bundle extras) {
        boolean result = false;
        if (extras != null) {
            String sender = extras.getString("sender");
            if ((sender != null) && sender.equals("M800PushService")) {
                result = true;
            }
        }
        return result;
    }

    @Nullable
    public static String getCallID(@Nonnull Bundle extra) {
        return extra == null ? null : extra.getString("c");
    }

    @Nullable
    public static String getFrom(@Nonnull Bundle extra) {
        return extra == null ? null : extra.getString("f");
    }

    /**
     * The "t" key wins whenever it is present. The "type" key is read only when "t" is absent, so
     * a Bundle holding both keys reports the "t" value.
     */
    @Nullable
    public static String getType(@Nonnull Bundle extra) {
        String type = null;
        if (extra != null) {
            type = extra.getString("t");
            if (type == null) {
                type = extra.getString("type");
            }
        }
        return type;
    }

    @Nullable
    public static String getMessage(@Nonnull Bundle extra) {
        return extra == null ? null : extra.getString("message");
    }

    /**
     * Each constant pairs a short type code with a dotted alias. The public methods above refer
     * only to IncomingCall and MissedCall.
     */
    private enum ElvavoPushNotificationType {
        /**
         * Incoming call notification
         */
        IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
        /**
         * Incoming social call notification
         */
        IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
        /**
         * Missed call notification
         */
        MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
        /**
         * Missed social call notification
         */
        MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call");

        private String type = null;
        private String alias = null;

        ElvavoPushNotificationType(String type, String alias) {
            this.type = type;
            this.alias = alias;
        }

        public String getName() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * With a null Context the bare alias is returned without any package prefix. For example,
         * a null Context gives "com.elvavo.notification.missed.call" for MissedCall.
         */
        public String getBroadCastAction(Context ctx) {
            String broadcast = alias;
            if (ctx != null) {
                broadcast = ctx.getPackageName() + "." + alias;
            }

            return broadcast;
        }

        /**
         * A null otherName yields false, because String.equals(null) is false for both
         * comparisons.
         */
        public boolean equalsByName(String otherName) {
            return getName().equals(otherName) || getAlias().equals(otherName);
        }

        /**
         * This is a prefix match on either string. Any name that starts with the code or the alias
         * passes.
         */
        public boolean startByName(String otherName) {
            return otherName != null && (otherName.startsWith(getName()) || otherName.startsWith(getAlias()));
        }
    }

}
