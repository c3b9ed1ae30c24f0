package com.tellaro.buddhas;

import java.util.List;

/**
 * Result of a runtime permission request: onGranted when every permission asked for is granted,
 * otherwise onDenied with the ones refused.
 */
public interface PermissionListener {
	void onGranted();

	void onDenied(List<String> deniedPermission);
}
