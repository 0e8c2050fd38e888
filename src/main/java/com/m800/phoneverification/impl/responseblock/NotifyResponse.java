package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to a call notification; its content is not read.
 */
public class NotifyResponse {
}
