// Stand-in for the Tencent COS upload result (com.tencent.cos.model.PutObjectResult).
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {
    public String access_url;
    public String source_url;
}
