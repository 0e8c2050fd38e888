/*
 * Holds the app's own permission names as constants, one for C2D messages and one for JPush
 * messages.
 */
package com.calnetia.zhuoyi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calnetia.zhuoyi.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.calnetia.zhuoyi.permission.JPUSH_MESSAGE";
    }
}
