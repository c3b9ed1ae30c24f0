// Stand-in for the Tencent LiteAV VOD config (com.tencent.rtmp.TXVodPlayConfig): the app sets nothing on it.
package com.tencent.rtmp;

public class TXVodPlayConfig {
}
