// Stand-in for the log hook of the Android port of Smack that the fork used (can't be had): the sink
// the Smack layer writes its log lines to, implemented by ElvavoLog and the SDK's file logger.
package de.measite.smack;

public interface a {
    int info(String tag, String msg);

    int error(String tag, String msg, Throwable e);
}
