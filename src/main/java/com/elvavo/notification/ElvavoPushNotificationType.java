package com.elvavo.notification;

import android.content.Context;

import com.elvavo.ElvavoLog;

/**
 * Type of push notification messages sent from backend.
 */

public enum ElvavoPushNotificationType {

    /**
     * New Joiner
     */
    NewJoiner("c.m.n.n.j", "com.elvavo.notification.new.joiner"),

    /**
     * New Joiner from social network
     */
    NewJoinerSocial("c.m.n.n.j.s", "com.elvavo.notification.new.joiner.social"),

    /**
     * Incoming call
     */
    IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),

    /**
     * Incoming call from social network connection
     */
    IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),

    /**
     * Missed call
     */
    MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),

    /**
     * Missed call via social network
     */
    MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call"),

    /**
     * Incoming message
     */
    IncomingMessage("c.m.n.i.m", "com.elvavo.notification.incoming.message"),

    /**
     * Incoming message via social network
     */
    IncomingMessageSoical("c.m.n.i.s.m", "com.elvavo.notification.incoming.social.message"),

    /**
     * Incoming file
     */
    IncomingFile("c.m.n.i.f", "com.elvavo.notification.incoming.file"),

    /**
     * Incoming file from social network
     */
    IncomingFileSocial("c.m.n.i.s.f", "com.elvavo.notification.incoming.social.file"),

    /**
     * Balance information
     */
    BalanceInfo("c.m.n.b.i", "com.elvavo.notification.balance.info"),

    /**
     * Profile update
     */
    ProfileUpdate("c.m.n.p.u", "com.elvavo.notification.profile.update"),

    /**
     * Update earn credit
     */
    EarnCreditUpdate("c.m.n.p.m", "com.elvavo.notification.promotional.manualtopup"),

    /**
     * Payment activation code
     */
    PaymentActivationCode("c.m.n.p.p", "com.elvavo.notification.promotional.paymentactivationcode"),

    /**
     * Custom message
     */
    CustomMessage("c.m.n.c", "com.elvavo.notifications.custom"),

    /**
     * Request to sync the address book
     */
    SyncAddressBook("c.m.n.a.b.s.r", "com.elvavo.notification.address.book.sync.request"),

    /**
     * Gift has been sent
     */
    GiftSent("c.m.n.s.g.s", "com.elvavo.notification.store.gift.sent"),

    /**
     * Gift has been sent by social user
     */
    SocialGiftSent("c.m.n.s.g.s.s", "com.elvavo.notification.store.gift.social.sent"),

    /**
     * Gift has been received
     */
    GiftReceived("c.m.n.s.g.r", "com.elvavo.notification.store.gift.received"),

    /**
     * Gift has been received by social user
     */
    SocialGiftReceived("c.m.n.s.g.s.r", "com.elvavo.notification.store.gift.social.received"),

    /**
     * Credit has been claimed
     */
    CreditClaimed("c.m.n.p.v.c.c", "com.elvavo.notification.promotional.vsf.credit.claim"),

    /**
     * Alert from an external page
     */
    SocialAlert("c.m.n.e.p.a", "com.elvavo.notification.external.page.alert"),
    /**
     * No comment or javadoc is given for this type. Its code "c.m.n.m" is a prefix of the codes
     * for MissedCall and MisssedCallSocial. Exact matches in fromString run first, so "c.m.n.m.c"
     * still resolves to MissedCall. An unlisted "c.m.n.m.x" falls to ElvavoUpdate.
     */
    ElvavoUpdate("c.m.n.m", "com.elvavo.notification.mmm"),

    /**
     * Returned by fromString for any text that matches nothing, null included.
     */
    UNKNOWN("c.m.n.unknown", "com.elvavo.notification.unknown");

    private String type = null;
    private String alias = null;

    private ElvavoPushNotificationType(String type, String alias) {
        this.type = type;
        this.alias = alias;
    }

    /**
     * Returns the short type code, such as "c.m.n.b.i", not the enum constant name.
     */
    public String getName() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * With a context, the package name is prefixed. For package "a.b" this gives
     * "a.b.com.elvavo.notification.balance.info". Without a context, the bare alias is returned.
     */
    public String getBroadCastAction(Context ctx) {
        return ctx != null ? ctx.getPackageName() + "." + alias : alias;
    }

    /**
     * Compares against both the code and the alias, ignoring case. The first constant in
     * declaration order wins. A null text matches no constant, is logged, and yields UNKNOWN.
     */
    public static ElvavoPushNotificationType fromString(String text) {
        for (ElvavoPushNotificationType type : ElvavoPushNotificationType.values()) {
            if (type.type.equalsIgnoreCase(text) || type.alias.equalsIgnoreCase(text)) {
                return type;
            }
        }

        // A ElvavoUpdate type may carry a suffix, so match it by prefix
        if ((text != null) && (text.startsWith(ElvavoUpdate.getName()) || text.startsWith(ElvavoUpdate.getAlias()))) {
            return ElvavoUpdate;
        }
        ElvavoLog.error("ElvavoPushNotificationType", "No such notification:" + text);

        return UNKNOWN;
    }

    /**
     * Case-sensitive, unlike fromString. A null name gives false.
     */
    public boolean equalsByName(String name) {
        return this.getName().equals(name) || this.getAlias().equals(name);
    }

    /**
     * Prefix test, so ElvavoUpdate.startByName("c.m.n.m.c") is true even though that string is
     * MissedCall's code. A null name gives false.
     */
    public boolean startByName(String name) {
        return (name != null) && (name.startsWith(this.getName()) || name.startsWith(this.getAlias()));
    }
}
