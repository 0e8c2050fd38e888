// Stand-in for the Umeng social share SDK (can't be had): Sina Weibo's single-sign-on handler (sharing only).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
