package org.jivesoftware.smack.c;

import java.util.List;

/**
 * Source of exceptions collected by the implementer, returned as a list.
 */
public interface a {
    /**
     * @return the collected exceptions.
     */
    List<Exception> a();
}
