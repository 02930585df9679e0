package net.elvonex.myojiYayoi;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * Sets plot index to "appear", meaning harvestable, when a view-animation rise ends. The index
 * must be 0..29.
 */
class AppearAnimationListener implements AnimationListener {

	final HarvestActivity activity;
	final int index;
	
	AppearAnimationListener(HarvestActivity activity, int index){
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
