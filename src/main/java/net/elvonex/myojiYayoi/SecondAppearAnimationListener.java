/*
 * On completion of a view animation, marks slot index of the activity's ine list as appear, making
 * that crop harvestable; start and repeat events are ignored.
 */
package net.elvonex.myojiYayoi;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class SecondAppearAnimationListener implements AnimationListener {

	final HarvestActivity activity;
	final int index;
	
	SecondAppearAnimationListener(HarvestActivity activity, int index){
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
