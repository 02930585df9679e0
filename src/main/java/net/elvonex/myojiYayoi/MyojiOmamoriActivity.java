/*
 * Hosts the surname charm screen. It reads a myojiKanji extra from the launching intent and passes
 * it to HowToUseMyojiOmamoriFragment on first creation. It also replaces the layout's banner with
 * a newly built AdView sized by getAdSize. The ad view then follows the activity through pause,
 * resume and destroy.
 */
package net.elvonex.myojiYayoi;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MyojiOmamoriActivity extends TemplateOmamoriActivity {

    private AdView adView;
    String myojiKanji = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.omamori_template_activity);

        // The extra is read only on a fresh start or with an empty saved bundle. Otherwise
        // myojiKanji stays "".
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (getIntent().getExtras() != null && getIntent().getExtras().get("myojiKanji") != null) {
                myojiKanji = getIntent().getExtras().getString("myojiKanji");
            }
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it with its saved arguments, so adding it again would create a duplicate.
        if(savedInstanceState == null) {
            HowToUseMyojiOmamoriFragment fragment = new HowToUseMyojiOmamoriFragment();
            Bundle args = new Bundle();
            args.putString("myojiKanji", myojiKanji);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "HowToUseMyojiOmamoriFragment")
                    .commit();
        }

        /* AdMob バナー広告 */
        adView = ((AdView)findViewById(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder().build();

        // レイアウト構造を取得
        ViewGroup vg = (ViewGroup)adView.getParent();
        // 現在表示している広告一旦削除
        vg.removeView(adView);

        // 表示する広告を新しく作成
        adView = new AdView(this);
        // The unit id and size must be set before loadAd is called.
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        vg.addView(adView);
        adView.loadAd(adRequest);


    }

    @Override
    protected void onPause() {
        // adView is set in onCreate; the null checks guard the lifecycle calls in case that did
        // not happen.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
