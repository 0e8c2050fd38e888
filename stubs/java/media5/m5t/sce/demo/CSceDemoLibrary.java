// Stand-in for the media engine vendor's Android setup class (can't be had): the plain-Java engine
// stand-in in com.m800.msme.jni needs no setup.
package media5.m5t.sce.demo;

import android.content.Context;

public class CSceDemoLibrary {
    public static void a(Context context) {
    }
}
