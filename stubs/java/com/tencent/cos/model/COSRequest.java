// Stand-in for the Tencent COS request base (com.tencent.cos.model.COSRequest).
package com.tencent.cos.model;

/**
 * Keeps the sign, which no upload here ever checks.
 */
public class COSRequest {
    protected String bucket;
    protected String cosPath;
    protected String sign;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }
}
