/*
 * Forwards live-push callbacks to one registered listener and tags push events and network status
 * with the stored play URL. Link-mic kick-out and play-switch calls pass through unchanged. Each
 * forward is dropped while no listener is set, and events carry a null URL until setPlayUrl is
 * called.
 */
package com.tellaro.buddhas.tencent.linkmic;

import android.os.Bundle;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TCLivePublishListenerImpl implements ITXLivePushListener {

    public static final int LINKMIC_UNANSWERED = -1;
    public static final int LINKMIC_KICKOUT = 1;

    public interface ITCLivePlayListener {
        void onLivePlayEvent(String playUrl, int event, Bundle param);

        void onLivePlayNetStatus(String playUrl, Bundle status);

        void onSwitchPlay(boolean play, TXCloudVideoView videoView);

        void onKickOutLinkMicMember(int reason, String roomID);
    }

    /**
     * Single listener slot: setListener replaces any earlier listener, and null turns all
     * forwarding off.
     */
    private ITCLivePlayListener mListener;
    private String mPlayUrl;

    public void setPlayUrl(String playUrl) {
        mPlayUrl = playUrl;
    }

    public void setListener(ITCLivePlayListener listener) {
        mListener = listener;
    }

    public void onKickOutLinkMicMember(int reason, String roomID) {
        if (mListener != null) {
            mListener.onKickOutLinkMicMember(reason, roomID);
        }
    }

    public void onSwitchPlay(boolean play, TXCloudVideoView videoView) {
        if (mListener != null) {
            mListener.onSwitchPlay(play, videoView);
        }
    }

    @Override
    public void onPushEvent(int event, Bundle param) {
        if (mListener != null) {
            // Push events are reported through the play-event method, keyed by the last URL given
            // to setPlayUrl.
            mListener.onLivePlayEvent(mPlayUrl, event, param);
        }
    }

    @Override
    public void onNetStatus(Bundle status) {
        if (mListener != null) {
            mListener.onLivePlayNetStatus(mPlayUrl, status);
        }
    }
}
