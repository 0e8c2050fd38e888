/*
 * Checks that updateAPIUrlHelper rebuilds the static endpoint fields from a new host, restoring
 * the previous host in finally so other tests keep working URLs.
 */
package com.calnetia.zhuoyi.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiUrlHelperTest {
    @Test
    public void updatingTheHostRebuildsEveryEndpoint() {
        String old = ApiUrlHelper.HOST;
        try {
            ApiUrlHelper.updateAPIUrlHelper("http://localhost:1/api/");
            assertEquals("http://localhost:1/api/login", ApiUrlHelper.LOGIN);
            assertEquals("http://localhost:1/api/m800CallOutValid", ApiUrlHelper.M800_CALL_OUT_VALID);
        } finally {
            ApiUrlHelper.updateAPIUrlHelper(old);
        }
    }
}
