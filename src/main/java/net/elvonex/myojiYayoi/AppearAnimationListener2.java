/*
 * Animation listener for Harvest2Activity only: when the animation ends it marks the plant at
 * index as "appear" in the activity's ine list, which makes that plant touchable there.
 */
package net.elvonex.myojiYayoi;

import android.view.animation.Animation;

class AppearAnimationListener2 implements Animation.AnimationListener {

	final Harvest2Activity activity;
	final int index;
	
	AppearAnimationListener2(final Harvest2Activity activity, final int index) {
		this.activity = activity;
		this.index = index;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.ine.get(index).put("status", "appear");				
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
