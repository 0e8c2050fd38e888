// Stand-in for the Umeng social share SDK (can't be had): a platform's single-sign-on handler (sharing only).
package com.umeng.socialize.sso;

public abstract class UMSsoHandler {
}
