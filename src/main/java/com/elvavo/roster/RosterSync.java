/*
 * Applies roster items from the server to the local database through RecordManager: ElvavoUser
 * rows, SocialNetwork and SocialContact rows, additional phone identities, and deletions. addEntry
 * and addSocialEntry each update the user profile, then dispatch on each contact's type to private
 * helpers. Those helpers look rows up by jid and contact id and create them only when missing. Two
 * in-memory caches, knownKeys and socialIds, live until reset. When syncEnabled is true, link and
 * unlink requests are queued in a ContactSyncExecutor and only run when applyBatch is called.
 */
package com.elvavo.roster;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncExecutor;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.database.SocialContactTable;
import com.elvavo.database.SocialNetworkTable;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.StringUtils;

public class RosterSync {
    private static final String TAG = RosterSync.class.getSimpleName();

    /**
     * Holds jid + contactId strings for ElvavoUser rows created since the last reset, so a pair
     * whose query still returns nothing is not created twice.
     */
    private Set<String> knownKeys = Sets.newHashSet();
    /**
     * Caches SocialNetwork row ids by network type name plus displayName, so the SocialNetwork
     * table is queried and saved at most once per key until reset.
     */
    private Map<String, Long> socialIds = Maps.newHashMap();
    /** Contact sync is enabled or not **/
    private final boolean syncEnabled;

    /**
     * Collects link and unlink requests from addNativeEntry and removeNativeEntry; nothing is
     * applied until applyBatch calls startSync, and reset discards anything still queued.
     */
    private final ContactSyncExecutor syncExecutor = new ContactSyncExecutor();

    // Negative pseudo contact id derived from the jid
    private static long hashContactId(String jid) {
        // The int hash is masked to an unsigned 32-bit value and then negated, so the result lies
        // between -4294967295 and 0; for example a hashCode of -1 becomes 4294967295 and then
        // -4294967295, and only a hashCode of 0 gives 0.
        return -(jid.hashCode() & 0xffffFFFFL);
    }

    public RosterSync(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * Empties both caches and the queued sync work, after which rows created earlier are found
     * again only through database queries.
     */
    public void reset() {
        knownKeys.clear();
        socialIds.clear();
        syncExecutor.clear();
    }

    /**
     * The sync only starts when ElvavoConnectImpl has a Context; with a null context the queued
     * links and unlinks stay in the executor.
     */
    public void applyBatch() {
        ElvavoLog.debug(TAG, "Elvavo Integration -> Applying batch operation");
        Context context = ElvavoConnectImpl.getInstance().getContext();
        if (context != null) {
            syncExecutor.startSync(context);
        }
    }

    /**
     * Returns the same set that reset clears, creating an empty one if the field is null.
     */
    public Set<String> getKnownKeys() {
        if (knownKeys == null) {
            knownKeys = Sets.newHashSet();
        }
        return knownKeys;
    }

    public Map<String, Long> getSocialIds() {
        if (socialIds == null) {
            socialIds = Maps.newHashMap();
        }
        return socialIds;
    }

    public void addSocialEntry(@Nonnull ElvavoRosterItem items, String revision, @Nonnull RecordManager recordManager) {
        ElvavoLog.debug(TAG, "addSocialEntry version:" + revision + " items.contacts:" + (items.contacts == null ? 0 : items.contacts.size()));

        final String jid = items.jid;

        //update user profile
        if (items.elvavoProfile != null) {
            DatabaseFactory.userProfileQueries.updateUserProfile(jid, items.elvavoProfile.getProfile(), recordManager, items.order);
        } else if (items.order != null) {
            DatabaseFactory.userProfileQueries.updateProfileStatus(jid, recordManager, items.order);
        }

        long socialNetworkId;
        // A null network type is treated as FACEBOOK both for the cache key and for the
        // SocialNetwork lookup.
        final SocialNetworkType networkType = items.socialNetworkType == null ? SocialNetworkType.FACEBOOK : items.socialNetworkType;
        // The key joins the type name and displayName with no separator; for example FACEBOOK and
        // "alice" give "FACEBOOKalice".
        String key = networkType.name() + items.displayName;
        if (!getSocialIds().containsKey(key)) {
            RecordManager networkRecordManager = new RecordManager();
            // The SocialNetwork lookup matches socialType against the enum's ordinal, while the
            // SocialContact query below matches the enum's name.
            List snList = networkRecordManager.query(ElvavoTable.SocialNetwork,
                "socialId=? AND socialType=?",
                new String[]{items.displayName, String.valueOf(networkType.ordinal())});
            SocialNetworkTable sn;

            if (snList.isEmpty()) {
                sn = (SocialNetworkTable) networkRecordManager.create(ElvavoTable.SocialNetwork);
                sn.setSocialId(items.displayName);
                sn.setSocialType(networkType);
            } else {
                sn = (SocialNetworkTable) snList.get(0);
            }

            // The network row is saved through its own RecordManager before getId is read and
            // cached; the caller's recordManager takes no part in it.
            networkRecordManager.saveAll(true);
            socialNetworkId = sn.getId();
            getSocialIds().put(key, socialNetworkId);
        } else {
            socialNetworkId = getSocialIds().get(key);
        }

        // Returning here still leaves the profile update and the SocialNetwork row saved and
        // cached.
        if (items.contacts == null) {
            return;
        }
        for (ElvavoRosterItem.RosterContact obj : items.contacts) {
            // Every contact in a social roster item must be a SocialContact, otherwise this cast
            // throws ClassCastException.
            ElvavoRosterItem.SocialContact contact = (ElvavoRosterItem.SocialContact) obj;
            String socialId = contact.getSocialId();
            String socialTypeStr;
            if (items.socialNetworkType == null) {
                socialTypeStr = SocialNetworkType.FACEBOOK.name();
                ElvavoLog.error("Roster socialType is null?! Use FACEBOOK as the type.");
            } else {
                socialTypeStr = items.socialNetworkType.name();
            }

            List socialContacts = recordManager.query(ElvavoTable.SocialContact, "socialId=? AND jid=? AND socialType=?", new String[]{socialId, items.jid, socialTypeStr});
            if (socialContacts.isEmpty()) {
                // When no row matches, exactly one new SocialContact is created; when rows exist,
                // every matching row is overwritten with the same values below.
                socialContacts = Lists.newArrayListWithExpectedSize(1);
                SocialContactTable sc = (SocialContactTable) recordManager.create(ElvavoTable.SocialContact);
                socialContacts.add(sc);
            }

            for (SocialContactTable sc : (List<SocialContactTable>) socialContacts) {
                sc.setElvavoUser(true);
                sc.setJid(items.jid);
                sc.setEmail(contact.getEmail());
                sc.setName(joinNonEmpty(contact.getFirstNameOrFullName(), contact.getMiddleName(), contact.getLastName()));
                sc.setProfileUrl(contact.getProfileUrl());
                sc.setPictureUrl(contact.getPictureSquareUrl());
                sc.setCoverUrl(contact.getCoverSource());
                sc.setSex(contact.getSex());
                sc.setSocialId(socialId);
                sc.setType(items.userType);
                sc.setSocialType(items.socialNetworkType);
                sc.setVersion(revision);
                sc.setSocialNetworkId(socialNetworkId);
            }
        }
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones; for example
     * "Ann", "" and "Lee" give "Ann Lee", and three empty parts give "".
     */
    private String joinNonEmpty(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(a)) {
            sb.append(a);
        }
        if (!TextUtils.isEmpty(b)) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(b);
        }
        if (!TextUtils.isEmpty(c)) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * With no contacts only the jid's own ElvavoUser row is written. A native contact with an E.164
     * number is linked, and the number is stored as an additional identity when it differs from
     * userPhoneNumber. A native contact without a number is handled as a removal.
     */
    public void addEntry(ElvavoRosterItem items, String version, RecordManager recordManager) {
        ElvavoLog.debug(TAG, "addEntry version:" + version + " items.contacts:" + (items.contacts == null ? 0 : items.contacts.size()));

        final String jid = items.jid;
        // Smack's parseName returns the part of the jid before '@', so a jid of "+15550001@host"
        // gives "+15550001".
        final String userPhoneNumber = StringUtils.parseName(jid);

        //update user profile
        if (items.elvavoProfile != null) {
            DatabaseFactory.userProfileQueries.updateUserProfile(jid, items.elvavoProfile.getProfile(), recordManager, items.order);
        } else if (items.order != null) {
            DatabaseFactory.userProfileQueries.updateProfileStatus(jid, recordManager, items.order);
        }

        // A roster item without contacts yields only the jid's own row, keyed by the negative
        // pseudo contact id.
        if (items.contacts == null || items.contacts.size() == 0) {
            addElvavoEntry(null, items, recordManager);
        } else {
            for (ElvavoRosterItem.RosterContact obj : items.contacts) {
                if (obj instanceof ElvavoRosterItem.RosterElvavoContact) {
                    ElvavoRosterItem.RosterElvavoContact contact = (ElvavoRosterItem.RosterElvavoContact) obj;
                    addElvavoEntry(contact, items, recordManager);

                } else if (obj instanceof ElvavoRosterItem.RosterNativeContact) {
                    ElvavoRosterItem.RosterNativeContact nt = (ElvavoRosterItem.RosterNativeContact) obj;

                    if (!TextUtils.isEmpty(nt.getE164Number())) {
                        addNativeEntry(nt, items, recordManager);
                        String numberInE164 = nt.getE164Number();
                        // The number gets a leading "+" before the comparison, so "15550001" and
                        // "+15550001" count as the same number.
                        if (!numberInE164.startsWith("+")) {
                            numberInE164 = "+" + numberInE164;
                        }
                        // For example, a jid of "+15550001@host" and a contact number of
                        // "+15550002" differ, so "+15550002" is stored as an additional identity
                        // for that jid.
                        if (userPhoneNumber != null && !userPhoneNumber.equals(numberInE164)) {
                            //Store in additional identity
                            DBAdditionalIdentity additionalIdentity = (DBAdditionalIdentity) recordManager.create(ElvavoTable.AdditionalIdentity);
                            additionalIdentity.setJid(jid);
                            additionalIdentity.setAdditionalId(numberInE164);
                        }
                    } else {
                        removeNativeEntry(nt.getContactId(), items.jid, recordManager);
                    }
                }
            }
        }
    }

    /**
     * With a null contact the row's phone is left as it is; otherwise the phone is set from the
     * contact's numbers.
     */
    private void addElvavoEntry(@Nullable ElvavoRosterItem.RosterElvavoContact contact, ElvavoRosterItem items, @Nonnull RecordManager recordManager) {
        ElvavoLog.debug(TAG, "    addElvavoEntry");
        final String jid = items.jid;
        final long contactId = hashContactId(jid);
        List userList = recordManager.query(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", new String[]{jid, String.valueOf(contactId)});
        if (userList.isEmpty()) {
            // If the query found nothing but this key was already created in this session,
            // userList stays empty and the loop below updates nothing.
            if (!getKnownKeys().contains(jid + contactId)) {
                userList = Lists.newArrayListWithExpectedSize(1);
                ElvavoUserTable user = (ElvavoUserTable) recordManager.create(ElvavoTable.ElvavoUser);
                userList.add(user);
                getKnownKeys().add(jid + contactId);
            }
        }

        for (ElvavoUserTable user : (List<ElvavoUserTable>) userList) {
            user.setJid(jid);
            user.setContactId(contactId);
            user.setCarrier(StringUtils.parseServer(jid));
            user.setStatus(items.statusText);
            user.setVerified(items.verified);
            if (contact != null) {
                String contactNumber = contact.getE164Number();
                user.setPhone(normalizeNumber(contact.getPhoneNumber(), contactNumber));
            }
        }
    }

    private void addNativeEntry(@Nonnull ElvavoRosterItem.RosterNativeContact contact, ElvavoRosterItem items, @Nonnull RecordManager recordManager) {
        ElvavoLog.debug(TAG, "    addNativeEntry");
        // The native contact id must be a decimal string, otherwise parseLong throws
        // NumberFormatException.
        long contactId = Long.parseLong(contact.getContactId());
        // A null result means no native contact with this id exists, and the method returns
        // without creating an ElvavoUser row.
        NativeContactDb nativeContact = DatabaseFactory.nativeContactQueries.findOrCreateByContactId(contactId, false, recordManager);

        if (nativeContact == null) {
            //happen if native contact was deleted
            ElvavoLog.error("No longer existed native contact id : " + contactId);
            return;
        }

        final String jid = items.jid;
        List userList = recordManager.query(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", new String[]{jid, String.valueOf(contactId)});
        ElvavoUserTable user;

        if (userList.isEmpty()) {
            // Returning here also skips marking the native contact as an Elvavo user and queuing a
            // link.
            if (getKnownKeys().contains(jid + contactId)) {
                ElvavoLog.debug("Duplicated info for elvavo user : " + jid);
                return;
            }
            user = (ElvavoUserTable) recordManager.create(ElvavoTable.ElvavoUser);
            getKnownKeys().add(jid + contactId);
        } else {
            // With several matching rows only the first is updated; the others are left unchanged.
            if (userList.size() > 1) {
                ElvavoLog.wtf(TAG, "More than 1 matched elvavoUser for contactId+Jid selection!!!");
            }
            user = (ElvavoUserTable) userList.get(0);
        }

        user.setJid(jid);
        user.setContactId(contactId);
        user.setCarrier(StringUtils.parseServer(jid));
        user.setStatus(items.statusText);
        user.setVerified(items.verified);
        String contactNumber = contact.getE164Number();
        user.setPhone(normalizeNumber(contact.getPhoneNumber(), contactNumber));
        nativeContact.setElvavoUser(true);

        if (syncEnabled) {
            // A link is queued only when the jid begins with the stored phone; for example
            // "+15550001@host" with phone "+15550001" is linked, while phone null or "+15559999"
            // is logged and skipped.
            if (!TextUtils.isEmpty(user.getPhoneNumber()) && !TextUtils.isEmpty(user.getJid()) && user.getJid().startsWith(user.getPhoneNumber())) {
                syncExecutor.addLink(nativeContact, user);
            } else {
                ElvavoLog.debug(TAG, "Receive incorrect contact from roster, ignore.");
                ElvavoLog.debug(TAG, "jid:" + user.getJid() + " number:" + user.getPhoneNumber());
            }
        }

    }

    /**
     * Returns the contact's E164 number with a leading "+" when it is present; otherwise the value
     * passed as contactId is parsed; if neither is given, or the parse fails, it returns null.
     */
    private String normalizeNumber(String contactId, String number) {
        if (number != null && !number.isEmpty()) {
            if (!number.startsWith("+")) {
                number = "+" + number;
            }
        } else if (contactId != null && !contactId.isEmpty()) {
            if (number != null && number.startsWith("+")) {
                number = contactId;
            } else {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // libphonenumber parses the number in the user's region and formats it as
                    // E164; for example "(555) 000-1234" with region "US" becomes "+15550001234".
                    number = phoneUtil.format(phoneUtil.parse(contactId, ElvavoDatabase.userSettings.getRegionCode()), PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    ElvavoLog.error("ElvavoConnect", e);
                    number = null;
                }
            }
        } else {
            number = null;
        }

        return number;
    }

    /**
     * A null item is logged and ignored.
     */
    public void removeEntry(ElvavoRosterItem items, RecordManager recordManager) {
        if (items == null) {
            ElvavoLog.wtf(TAG, "removeEntry skipped null item");
            return;
        }

        ElvavoLog.debug(TAG, "removeRosterEntry:" + (items.contacts == null ? 0 : items.contacts.size()));
        if (items.contacts == null || items.contacts.size() == 0) {
            // Without contacts only the jid's pseudo-id ElvavoUser row is deleted.
            removeElvavoEntry(items.jid);

        } else {
            for (ElvavoRosterItem.RosterContact obj : items.contacts) {
                if (obj instanceof ElvavoRosterItem.RosterElvavoContact) {
                    removeElvavoEntry(items.jid);

                } else if (obj instanceof ElvavoRosterItem.RosterNativeContact) {
                    removeNativeEntry(String.valueOf(((ElvavoRosterItem.RosterNativeContact) obj).getContactId()), items.jid, recordManager);
                } else if (obj instanceof ElvavoRosterItem.SocialContact) {
                    // Social contacts are deleted by socialId and jid, with a null social type.
                    removeSocialEntry(((ElvavoRosterItem.SocialContact) obj).getSocialId(), items.jid, null);
                }
            }
        }
        final String currentUserToken = ElvavoDatabase.userSettings.currentUser.getCurrentUserToken();
        // Additional identities are deleted for every removed jid except the current user's own
        // token; a null token means they are always deleted.
        if (currentUserToken == null || !currentUserToken.equals(items.jid)) {
            //Remove additional identity is not for current user
            ElvavoLog.debug("Delete additional identity for : " + items.jid);
            DatabaseFactory.additionalIdentityQueries.deleteByJid(items.jid);
        }
    }

    private void removeSocialEntry(String socialId, String jid, String socialType) {
        ElvavoLog.debug(TAG, "removeSocialEntry");
        SocialContactTable.deleteByIdentity(jid, socialType, socialId, 0);
    }

    private void removeElvavoEntry(String jid) {
        ElvavoLog.debug(TAG, "removeElvavoEntry");

        // Uses the same hashContactId as addElvavoEntry, so this targets the row created for an
        // item without native contacts.
        ElvavoUserTable.deleteByJidAndContact(jid, hashContactId(jid));
    }

    /**
     * Acts only when exactly one ElvavoUser row matches the pair and a native contact row exists.
     * It then queues an unlink if sync is enabled, and the elapsed time is logged.
     */
    private void removeNativeEntry(String contactId, String jid, @Nonnull RecordManager recordManager) {
        ElvavoLog.debug(TAG, "removeNativeEntry");

        // The start time is only used for the duration logged at the end, and an early return logs
        // nothing.
        long l = System.currentTimeMillis();

        List users = recordManager.query(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", new String[]{jid, contactId});
        // Zero matches and several matches are both treated as nothing to unlink.
        if (users.size() != 1) {
            ElvavoLog.wtf(TAG, "users.size != 1. Return.");
            return;
        }

        List nativeContacts = recordManager.query(ElvavoTable.NativeContact, "contactId=?", new String[]{String.valueOf(contactId)});
        // A missing native contact row also skips the unlink.
        if (nativeContacts.size() == 0) {
            return;
        }

        ElvavoUserTable user = (ElvavoUserTable) users.get(0);

        if (syncEnabled) {
            syncExecutor.addUnlink(contactId, user);
        }

        long time = System.currentTimeMillis() - l;
        ElvavoLog.debug(TAG, "removeRosterEntry time cost:" + time);

    }

}
