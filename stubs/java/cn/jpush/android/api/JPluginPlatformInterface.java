// Stand-in for the JPush vendor-channel plugin (cn.jpush.android.api.JPluginPlatformInterface): no
// vendor push channel here; it accepts the lifecycle calls.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class JPluginPlatformInterface {
    public JPluginPlatformInterface(Context context) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
