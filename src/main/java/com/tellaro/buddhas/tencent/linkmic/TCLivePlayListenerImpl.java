package com.tellaro.buddhas.tencent.linkmic;

import android.os.Bundle;

import com.tencent.rtmp.ITXLivePlayListener;

/**
 * The player-side twin of TCLivePublishListenerImpl, whose members it takes over: player events go
 * to the same ITCLivePlayListener as play events, tagged with the play URL.
 */
public class TCLivePlayListenerImpl extends TCLivePublishListenerImpl implements ITXLivePlayListener {

    /**
     * The same callbacks as TCLivePublishListenerImpl.ITCLivePlayListener, under the player's name.
     */
    public interface ITCLivePlayListener extends TCLivePublishListenerImpl.ITCLivePlayListener {
    }

    @Override
    public void onPlayEvent(int event, Bundle param) {
        onPushEvent(event, param);
    }
}
