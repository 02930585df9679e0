/*
 * Base for charm screens that works out the anchored adaptive banner size from the screen width.
 */
package net.elvonex.myojiYayoi;

import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdSize;

/**
 * お守り画面の基底クラス。画面幅に合わせたバナーサイズを返す。
 */
public class TemplateOmamoriActivity extends FragmentActivity {

	/**
	 * 画面幅に合わせたアンカー型アダプティブバナーのサイズ
	 */
	AdSize getAdSize() {
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		// The width in dp; for example, 1080 px at density 3.0 gives 360.
		int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
}
