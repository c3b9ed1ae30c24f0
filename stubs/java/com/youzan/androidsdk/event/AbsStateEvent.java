// Stand-in for the Youzan page-state event (com.youzan.androidsdk.event.AbsStateEvent): a page loaded.
package com.youzan.androidsdk.event;

import android.content.Context;

public abstract class AbsStateEvent {
    public abstract void call(Context context);
}
