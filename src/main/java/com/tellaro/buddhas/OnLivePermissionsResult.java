package com.tellaro.buddhas;

/**
 * Called once the camera, microphone, storage and phone-state permissions that live streaming
 * needs are all granted.
 */
public interface OnLivePermissionsResult {
	void onPermissionsGranted();
}
