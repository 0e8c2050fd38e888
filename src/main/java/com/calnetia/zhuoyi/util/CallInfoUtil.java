package com.calnetia.zhuoyi.util;

/**
 * Holds no members.
 */
public class CallInfoUtil {
}
