/*
 * View-animation listener that finishes a touch harvest of one plant index in either
 * HarvestActivity or Harvest2Activity. Each constructor sets one of the two and leaves the other
 * null, and onAnimationEnd checks harvestActivity first. When the animation ends, it returns the
 * plant to "waiting" with commingUpTime set to now, hides the view and pins it back to its home
 * margins. It adds points by face unless the cap applies, stores them through IneCrypt, updates
 * the points text and queues the rebuilt face string in the activity's editor.
 */
package net.elvonex.myojiYayoi;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.myoji_yurai.util.string.IneCrypt;

class TouchAnimationListener implements Animation.AnimationListener {

	final Harvest2Activity activity;
	final HarvestActivity harvestActivity;
	final int index;
	
	TouchAnimationListener(final Harvest2Activity activity, final int index) {
		this.activity = activity;
		this.harvestActivity = null;
		this.index = index;
	}
	
	TouchAnimationListener(HarvestActivity activity, int index){
		this.activity = null;
		this.harvestActivity = activity;
		this.index = index;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		if (harvestActivity != null) {
			final HarvestActivity activity = harvestActivity;
			FrameLayout harvestFrameLayout = (FrameLayout)activity.findViewById(R.id.harvestFrameLayout);
			return;
		}
		FrameLayout fl = (FrameLayout) activity.findViewById(R.id.harvestFrameLayout);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// HarvestActivity の場合
		if (harvestActivity != null) {
			final HarvestActivity activity = harvestActivity;
		
			//アニメーションを終えたら元の位置へ戻す
			activity.ine.get(index).put("status", "waiting");
			activity.ine.get(index).put("commingUpTime", System.currentTimeMillis());
		
			ImageView ineImageView = (ImageView)activity.ine.get(index).get("ineImageView");
			ineImageView.setVisibility(View.INVISIBLE);
			// New layout params size the view to the ine0 bitmap and put its top-left corner at
			// the stored x and y.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.ine0Bitmap.getWidth(), activity.ine0Bitmap.getHeight());
			params.gravity = Gravity.TOP|Gravity.LEFT;
			params.setMargins(Integer.parseInt(activity.ine.get(index).get("x").toString()), Integer.parseInt(activity.ine.get(index).get("y").toString()), 0, 0);
			ineImageView.setLayoutParams(params);
		
			//稲ポイント＝＞上限を超えたら貯まらなくなる
			if(activity.inePoints < activity.maxIne || activity.myojiYayoiUserData.isOwnedBuilding(77) || activity.myojiYayoiUserData.isOwnedBuilding2(77)){
				//ine0=>1, ine1=>10, ine2=>20, ine4=>100
				if(activity.ine.get(index).get("face").toString().equals("ine1")){
					// Scoring runs only when points are below maxIne or building 77 is owned in
					// either set. The face checks are separate ifs, but a face matches at most one
					// of them, so at most one adds; a damage face adds nothing.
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
			// The HarvestActivity path queues the face string under ineFace, while the
			// Harvest2Activity path below uses ineFace2. Neither path commits the editor here.
			activity.editor.putString("ineFace", ineFace);
			return;
		}

		// The Harvest2Activity path does the same reset, with else-if face checks and the same cap
		// rule.
		activity.ine.get(index).put("status", "waiting");
		activity.ine.get(index).put("commingUpTime", System.currentTimeMillis());
		
		ImageView iV = (ImageView) activity.ine.get(index).get("ineImageView");
		iV.setVisibility(View.INVISIBLE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				activity.ine0Bitmap.getWidth(), activity.ine0Bitmap.getHeight());
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.setMargins(Integer.parseInt(activity.ine.get(index).get("x").toString()),
				Integer.parseInt(activity.ine.get(index).get("y").toString()), 0, 0);
		iV.setLayoutParams(lp);

		// Points are skipped when inePoints has reached maxIne and building 77 is owned in neither
		// set. Otherwise ine0, ine1, ine2 and ine4 add 1, 10, 20 and 100.
		if (activity.inePoints >= activity.maxIne
				&& !activity.myojiYayoiUserData.isOwnedBuilding(77) 
				&& !activity.myojiYayoiUserData.isOwnedBuilding2(77)) {

		} else {
			if (activity.ine.get(index).get("face").toString().equals("ine1")) {
				activity.inePoints += 10;
			} else if (activity.ine.get(index).get("face").toString().equals("ine2")) {
				activity.inePoints += 20;
			} else if (activity.ine.get(index).get("face").toString().equals("ine4")) {
				activity.inePoints += 100;
			} else if (activity.ine.get(index).get("face").toString().equals("ine0")) {
				activity.inePoints += 1;
			}
		}

		activity.ine.get(index).put("face", "ine0");
		((TextView) activity.findViewById(R.id.ineTextView)).setText(activity.inePoints + "");
		IneCrypt.setInePointsHarvest(activity, activity.inePoints);

		// Rebuilt from all plants after the reset, so this plant is recorded as 0, and any face
		// outside the five known ones also becomes 0.
		String ineFace = "";
		for (int j = 0; j < activity.NUMBER_OF_INE; j++) {
			if (activity.ine.get(j).get("face").toString().equals("ine0")) {
				ineFace = ineFace + "0";
			} else if (activity.ine.get(j).get("face").toString().equals("ine1")) {
				ineFace = ineFace + "1";
			} else if (activity.ine.get(j).get("face").toString().equals("ine2")) {
				ineFace = ineFace + "2";
			} else if (activity.ine.get(j).get("face").toString().equals("ine4")) {
				ineFace = ineFace + "4";
			} else if (activity.ine.get(j).get("face").toString().equals("damage")) {
				ineFace = ineFace + "d";
			} else {
				ineFace = ineFace + "0";
			}
		}
		
		activity.editor.putString("ineFace2", ineFace);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
