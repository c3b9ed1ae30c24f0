// Stand-in for the Tencent COS result base (com.tencent.cos.model.COSResult): code 0 is success.
package com.tencent.cos.model;

public class COSResult {
    public int code;
    public String msg;
}
