// Stand-in for the Umeng platform keys (com.umeng.socialize.PlatformConfig): no platform client can
// be reached, so the keys are accepted and not used.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
