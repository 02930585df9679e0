/*
 * Animation listener that, when an animation ends, sets the status of one plant index to "appear"
 * in the ine list of the activity it was built with. Each constructor stores either a
 * HarvestActivity or a Harvest2Activity and leaves the other null, and onAnimationEnd checks
 * harvestActivity first.
 */
package net.elvonex.myojiYayoi;

import android.view.animation.Animation;

class AppearAnimationListener implements Animation.AnimationListener {

	final Harvest2Activity activity;
	final HarvestActivity harvestActivity;
	final int index;
	
	AppearAnimationListener(final Harvest2Activity activity, final int index) {
		this.activity = activity;
		this.harvestActivity = null;
		this.index = index;
	}
	
	AppearAnimationListener(HarvestActivity activity, int index){
		this.activity = null;
		this.harvestActivity = activity;
		this.index = index;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (harvestActivity != null) {
			final HarvestActivity activity = harvestActivity;
			activity.ine.get(index).put("status", "appear");
			return;
		}
		activity.ine.get(index).put("status", "appear");				
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
