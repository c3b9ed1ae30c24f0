/*
 * An animator listener that keeps a TempleReleaseView, and whose end callback only defers to the
 * base adapter, so it takes no action of its own when the animation ends.
 */
package com.tellaro.buddhas.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class TempleReleaseViewEndListener extends AnimatorListenerAdapter
{
	final TempleReleaseView view;

	TempleReleaseViewEndListener(TempleReleaseView releaseView)
	{
		view = releaseView;
	}

	public void onAnimationEnd(Animator animator)
	{
		super.onAnimationEnd(animator);
	}
}
