// Stand-in for the Tencent COS client config (com.tencent.cos.COSClientConfig).
package com.tencent.cos;

public class COSClientConfig {
    String endPoint;

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }
}
