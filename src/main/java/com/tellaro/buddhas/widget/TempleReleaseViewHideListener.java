/*
 * An animator listener that sets the given TempleReleaseView to GONE when the animation it is
 * attached to ends, so the view no longer takes space in the layout afterwards.
 */
package com.tellaro.buddhas.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class TempleReleaseViewHideListener extends AnimatorListenerAdapter
{
	final TempleReleaseView view;

	TempleReleaseViewHideListener(TempleReleaseView releaseView)
	{
		view = releaseView;
	}

	public void onAnimationEnd(Animator animator)
	{
		super.onAnimationEnd(animator);
		view.setVisibility(View.GONE);
	}
}
