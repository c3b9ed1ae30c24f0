/*
 * Runnable that removes the activity's link prompt view from its frame and clears the field,
 * unless the activity is finishing.
 */
package com.tellaro.buddhas.tencent;

class LinkPromptRemover implements Runnable {
	final LivePlayerActivity activity;

	LinkPromptRemover(LivePlayerActivity appPlayerActivity) {
		activity = appPlayerActivity;
	}

	@Override
	public void run() {
		if(!activity.isFinishing() && activity.viewFrame != null && activity.vLinkPrompt != null) {
			activity.viewFrame.removeView(activity.vLinkPrompt);
			activity.vLinkPrompt = null;
		}
	}
}
