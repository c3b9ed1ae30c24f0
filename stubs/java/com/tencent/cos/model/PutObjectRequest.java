// Stand-in for the Tencent COS upload request (com.tencent.cos.model.PutObjectRequest).
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IUploadTaskListener;

/**
 * Stores biz_attr, but uploads here neither send nor keep it.
 */
public class PutObjectRequest extends COSRequest {
    protected String srcPath;
    protected String biz_attr;
    protected IUploadTaskListener listener;

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setBiz_attr(String biz_attr) {
        this.biz_attr = biz_attr;
    }

    public void setListener(IUploadTaskListener listener) {
        this.listener = listener;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public IUploadTaskListener getListener() {
        return listener;
    }
}
