// Stand-in for the Youzan login-request event (com.youzan.androidsdk.event.AbsAuthEvent).
package com.youzan.androidsdk.event;

import android.content.Context;

public abstract class AbsAuthEvent {
    public abstract void call(Context context, boolean needLogin);
}
