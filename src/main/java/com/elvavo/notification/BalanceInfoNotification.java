/*
 * Reads balance details from the notification bundle: balance, currency and expiry date as
 * strings, and account and credit status as ints.
 */
package com.elvavo.notification;

public class BalanceInfoNotification extends PushNotification {

    public String getBalance() {
        return data.getString("balance");
    }

    public String getCurrency() {
        return data.getString("currency");
    }

    public String getExpirationDate() {
        return data.getString("expirationDate");
    }

    public int getAccountStatus() {
        // An Integer is returned as is and a numeric String is parsed, so "2" gives 2. A missing
        // key or any other type gives -1. A non-numeric string throws NumberFormatException.
        Object obj = data.get("accountStatus");

        if (obj instanceof Integer)
            return (Integer) obj;
        if (obj instanceof String)
            return Integer.valueOf((String) obj);
        return -1;
    }

    public int getCreditStatus() {
        Object obj = data.get("creditStatus");

        if (obj instanceof Integer)
            return (Integer) obj;
        if (obj instanceof String)
            return Integer.valueOf((String) obj);
        return -1;
    }

}
