/*
 * Fixed set of route values, including UNKNOWN.
 */
package com.m800.msme.api;

/**
 * Where call audio is played, as reported by M800Audio.getRoute().
 */
public enum M800AudioRoutes {
    UNKNOWN,
    EARPIECE,
    SPEAKER,
    BLUETOOTH
}
