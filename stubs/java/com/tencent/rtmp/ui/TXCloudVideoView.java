// Stand-in for the Tencent LiteAV video view (com.tencent.rtmp.ui.TXCloudVideoView): no camera or
// decoder here, so it is a plain FrameLayout that the pusher and players are attached to, filled in
// black as an empty video surface shows.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
