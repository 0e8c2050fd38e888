/*
 * Singleton that turns a hex command into bytes and stores them on the SIM through a reflective
 * SmsManager call. writeCMDSmall's boolean result tells the caller whether the SIM accepted the
 * record.
 */
package com.calnetia.zhuoyi.util;

import android.telephony.SmsManager;

import com.elvavo.utils.ElvavoSimpleCrypto;

import java.lang.reflect.Method;

/**
 * Hands a command to the SIM card's applet (plan activation keys, the line switch) by writing it
 * to the SIM as a short message record, where the applet picks it up.
 */
public class SmsHelper {
    /** SmsManager.STATUS_ON_ICC_READ: the record is stored as an already read message. */
    private static final int STATUS_ON_ICC_READ = 1;
    /**
     * Built eagerly and holds no fields, so all callers share one instance with nothing to
     * coordinate.
     */
    private static final SmsHelper smsHelper = new SmsHelper();

    private SmsHelper() {
    }

    public static SmsHelper getInstance() {
        return smsHelper;
    }

    /**
     * Writes the command, given as hex, to the SIM through SmsManager.copyMessageToIcc, which only
     * apps with the SIM privileges may call (it is not public API, hence the reflection). False
     * when the write fails or is not allowed; the caller then falls back to the manual way.
     */
    public boolean writeCMDSmall(String hexCmd) {
        try {
            // Anything hexToBytes throws is caught below and turns into false.
            byte[] pdu = ElvavoSimpleCrypto.hexToBytes(hexCmd);
            SmsManager smsManager = SmsManager.getDefault();
            // Looked up by name and parameter types (address, pdu, status); when the method is
            // absent, NoSuchMethodException is caught below.
            Method copyMessageToIcc = SmsManager.class.getMethod("copyMessageToIcc",
                    byte[].class, byte[].class, int.class);
            // null is passed for the first byte array. The boxed result counts as success only
            // when it is Boolean.TRUE; null or any other value is failure.
            Object written = copyMessageToIcc.invoke(smsManager, null, pdu, STATUS_ON_ICC_READ);
            return Boolean.TRUE.equals(written);
        } catch (Exception e) {
            LogUtils.e("writeCMDSmall failed: " + e);
            return false;
        }
    }
}
