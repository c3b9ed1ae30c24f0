// Stand-in for the Tencent COS upload listener (com.tencent.cos.task.listener.IUploadTaskListener).
package com.tencent.cos.task.listener;

import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;

/**
 * COSClient here never calls onCancel.
 */
public interface IUploadTaskListener {
    void onSuccess(COSRequest request, COSResult result);

    void onFailed(COSRequest request, COSResult result);

    void onProgress(COSRequest request, long currentSize, long totalSize);

    void onCancel(COSRequest request, COSResult result);
}
