/*
 * A read-only holder: no constructor or setter assigns accessNumber, so it stays null unless the
 * reply's parsing fills it.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to the access-number query: the number the device calls in the MO flow.
 */
public class AccessNumberResponse {
    private String accessNumber;

    public String getAccessNumber() {
        return accessNumber;
    }
}
