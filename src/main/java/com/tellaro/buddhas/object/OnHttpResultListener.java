package com.tellaro.buddhas.object;

/**
 * Failure gets only the code and message, never a response body.
 */
public interface OnHttpResultListener {

	public void onHttpSuccess(int api_code, String message, String result);

	public void onHttpFail(int api_code, String message);
}
