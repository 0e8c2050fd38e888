// Stand-in for the log switches of the Android port of Smack that the fork used (can't be had):
// a is the sink Smack log lines go to (none when null), b turns Smack's logcat output on or off.
package de.measite.smack;

public class b {
    public static a a = null;
    public static boolean b = true;

    /**
     * Writes one Smack log line to logcat when b is set and to the sink a when there is one.
     */
    static void log(String tag, String msg) {
        if (b) {
            android.util.Log.d(tag, msg);
        }
        a sink = a;
        if (sink != null) {
            sink.info(tag, msg);
        }
    }
}
