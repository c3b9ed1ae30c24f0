// Stand-in for the Youzan share event (com.youzan.androidsdk.event.AbsShareEvent).
package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.goods.GoodsShareModel;

public abstract class AbsShareEvent {
    public abstract void call(Context context, GoodsShareModel model);
}
