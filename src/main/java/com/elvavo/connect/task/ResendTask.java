package com.elvavo.connect.task;

/**
 * A unit of work that the retry providers queue for another attempt.
 */
public interface ResendTask {
    /**
     * <p>Runs the resend, for example of a message.</p>
     */
    void run();
}
