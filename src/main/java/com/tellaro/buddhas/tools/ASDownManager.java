/*
 * Keeps one process-wide object that forwards download and delete requests to ASDownService as
 * Intents. The first getInstance call fixes the context and save path and starts the service;
 * later calls return that object and ignore their arguments. down and delete send the same three
 * extras and differ only in key_operating_state, which is false for a download and true for a
 * delete.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.content.Intent;

import com.tellaro.common.LogUtils;

public class ASDownManager {
	private final Context context;
	private static ASDownManager instance;

	private String filePath;

	private ASDownManager(Context context,String filePath) {
		this.context = context;
		this.filePath = filePath;
		this.context.startService(new Intent(this.context, ASDownService.class));
	}

	public static ASDownManager getInstance(Context context, String filePath) {
		if (null == instance) {
			synchronized (ASDownManager.class) {
				if (null == instance) {
					instance = new ASDownManager(context,filePath);
				}
			}
		}
		return instance;
	}

	public void down(ASDownBean entry) {
		LogUtils.e("ASDownService","context: " + context.getPackageName());
		Intent intent = new Intent(context,ASDownService.class);
		intent.putExtra("key_download_entry", entry);
		intent.putExtra("key_operating_state", false);
		intent.putExtra("key_save_file", filePath);

		context.startService(intent);
	}

	public void delete(ASDownBean entry) {
		Intent intent = new Intent(context, ASDownService.class);
		intent.putExtra("key_download_entry", entry);
		intent.putExtra("key_operating_state", true);
		intent.putExtra("key_save_file", filePath);

		context.startService(intent);
	}

	public void cancel() {

	}
}
