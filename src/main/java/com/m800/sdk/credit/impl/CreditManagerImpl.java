/*
 * Reads credit details from the database's user settings and credit settings on every getter call,
 * keeping no copy of its own, and holds a set of credit listeners. Adding and removing listeners
 * lock on that set, and getListeners returns the same set object.
 */
package com.m800.sdk.credit.impl;

import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.credit.IM800CreditManager;
import com.elvavo.database.ElvavoDatabase;

import java.util.HashSet;
import java.util.Set;

public class CreditManagerImpl implements IM800CreditManager {

    private final static String TAG = CreditManagerImpl.class.getSimpleName();
    /**
     * A HashSet ignores a duplicate, so adding the same listener twice returns false the second
     * time; add and remove both synchronize on this set.
     */
    private final Set<IM800CreditListener> listeners = new HashSet<>();

    @Override
    public double getBalance() {
        return ElvavoDatabase.userSettings.getCreditInformation().getCurrentBalance();
    }

    @Override
    public long getExpiryTimestamp() {
        return ElvavoDatabase.userSettings.getCreditInformation().getCreditExpirationTimestamp();
    }

    @Override
    public boolean isCreditActive() {
        return ElvavoDatabase.creditSettings.isCreditActive();
    }

    @Override
    public int getCurrencyCode() {
        return ElvavoDatabase.userSettings.getCreditInformation().getCurrencyCode();
    }

    @Override
    public AccountState getAccountStatus() {
        // Maps the stored numeric status through AccountState.get, so a stored 2 gives SUSPENDED
        // and a code outside 1 to 3, such as 0, gives null.
        return AccountState.get(ElvavoDatabase.userSettings.getCreditInformation().getAccountStatus());
    }

    @Override
    public boolean addCreditListener(IM800CreditListener listener) {
        try {
            synchronized (listeners) {
                return listeners.add(listener);
            }
        } catch (Exception e) {
            SdkLogger.errorThrowable(TAG, "Add credit listener failed. ", e);
            return false;
        }
    }

    @Override
    public boolean removeCreditListener(IM800CreditListener listener) {
        try {
            synchronized (listeners) {
                return listeners.remove(listener);
            }
        } catch (Exception e) {
            SdkLogger.errorThrowable(TAG, "Add credit listener failed. ", e);
            return false;
        }
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it change the
     * registered listeners.
     */
    public Set<IM800CreditListener> getListeners() {
        return listeners;
    }
}
