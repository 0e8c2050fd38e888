// Stand-in for the Umeng social share SDK (can't be had): what can be set as the shared media.
package com.umeng.socialize.media;

public interface UMediaObject {
}
