/*
 * Holds no state of its own; whoever tracks the application's visibility calls one method for each
 * transition.
 */
package com.m800.sdk;

/**
 * Application life cycle events the SDK acts on: the connection is paused when the application
 * goes to the background and resumed when it comes back.
 */
public interface IM800LifeCycle {

    void applicationDidEnterBackground();

    void applicationWillEnterForeground();
}
