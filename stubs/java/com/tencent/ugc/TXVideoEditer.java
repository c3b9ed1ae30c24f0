// Stand-in for the Tencent UGC video editor (com.tencent.ugc.TXVideoEditer): the app only implements
// its generate listener.
package com.tencent.ugc;

public class TXVideoEditer {

    public interface TXVideoGenerateListener {
        void onGenerateProgress(float progress);

        void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result);
    }
}
