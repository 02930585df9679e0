package net.elvonex.myojiYayoi;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.myoji_yurai.util.string.IneCrypt;

/**
 * End of a view-animation harvest. It puts the plot back to waiting, hides it at its original
 * margins, adds points for its face and re-stages the face string.
 */
class TouchAnimationListener implements AnimationListener {

	final HarvestActivity activity;
	final int index;
	
	TouchAnimationListener(HarvestActivity activity, int index){
		this.activity = activity;
		this.index = index;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		FrameLayout harvestFrameLayout = (FrameLayout)activity.findViewById(R.id.harvestFrameLayout);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		//アニメーションを終えたら元の位置へ戻す
		activity.ine.get(index).put("status", "waiting");
		// Restarts the plot's clock, which the six-hour damage check reads.
		activity.ine.get(index).put("commingUpTime", System.currentTimeMillis());
		
		ImageView ineImageView = (ImageView)activity.ine.get(index).get("ineImageView");
		ineImageView.setVisibility(View.INVISIBLE);
		// Re-applies the plot's margins, because the view animation moved it away from its plot.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.ine0Bitmap.getWidth(), activity.ine0Bitmap.getHeight());
		params.gravity = Gravity.TOP|Gravity.LEFT;
		params.setMargins(Integer.parseInt(activity.ine.get(index).get("x").toString()), Integer.parseInt(activity.ine.get(index).get("y").toString()), 0, 0);
		ineImageView.setLayoutParams(params);
		
		//稲ポイント＝＞上限を超えたら貯まらなくなる
		if(activity.inePoints < activity.maxIne || activity.myojiYayoiUserData.isOwnedBuilding(77) || activity.myojiYayoiUserData.isOwnedBuilding2(77)){
			//ine0=>1, ine1=>10, ine2=>20, ine4=>100
			if(activity.ine.get(index).get("face").toString().equals("ine1")){
				activity.inePoints = activity.inePoints + 10;
			}
			if(activity.ine.get(index).get("face").toString().equals("ine2")){
				activity.inePoints = activity.inePoints + 20;
			}
			if(activity.ine.get(index).get("face").toString().equals("ine4")){
				activity.inePoints = activity.inePoints + 100;
			}
			if(activity.ine.get(index).get("face").toString().equals("ine0")){
				activity.inePoints = activity.inePoints + 1;
			}
		}
		// The harvested plot goes back to ine0 before the string is rebuilt, so it is saved as 0.
		activity.ine.get(index).put("face", "ine0");
		
		IneCrypt.setInePointsHarvest(activity, activity.inePoints);
		
		TextView ineTextView = (TextView)activity.findViewById(R.id.ineTextView);
		ineTextView.setText("" + activity.inePoints);
		
		String ineFace = "";
		for(int ii=0; ii<activity.NUMBER_OF_INE; ii++){
			if(activity.ine.get(ii).get("face").toString().equals("ine0")){
				ineFace += "0";
			}else if(activity.ine.get(ii).get("face").toString().equals("ine1")){
				ineFace += "1";
			}else if(activity.ine.get(ii).get("face").toString().equals("ine2")){
				ineFace += "2";
			}else if(activity.ine.get(ii).get("face").toString().equals("ine4")){
				ineFace += "4";
			}else if(activity.ine.get(ii).get("face").toString().equals("damage")){
				ineFace += "d";
			}else{
				ineFace += "0";
			}
		}
		// Only staged in the editor. It is written by the next commit.
		activity.editor.putString("ineFace", ineFace);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
