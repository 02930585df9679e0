/*
 * Shows the omamori how-to screen and a banner ad. The surname comes from the "myojiKanji" intent
 * extra and is handed to HowToUseOmamoriFragment through its arguments. The layout's AdView is
 * swapped for a new instance, sized by getAdSize, then loaded. Pause, resume and destroy are
 * forwarded to that ad view.
 */
package net.elvonex.myojiYayoi;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class KamonOmamoriActivity extends TemplateOmamoriActivity
{
    private com.google.android.gms.ads.AdView adView;
    /**
     * Defaults to "", so the fragment receives an empty string when no extra is passed.
     */
    String myojiKanji = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.omamori_template_activity);

        // On restore the extra is not read, but that does not matter: the fragment is not
        // recreated below, and the FragmentManager restores it with its original arguments.
        if(savedInstanceState != null && !savedInstanceState.isEmpty())
        {
            // savedInstanceState の中身がある場合は何もしない
        }
        else if(getIntent().getExtras() != null)
        {
            // intent から extra 値を取得し、インスタンス変数にキャッシュする
            if(getIntent().getExtras().get("myojiKanji") != null)
            {
                myojiKanji = getIntent().getExtras().getString("myojiKanji");
            }
        }

        // The fragment is added only on first creation; after a restore, adding it again would
        // create a duplicate.
        if (savedInstanceState == null)
        {
            // 初回生成時に Fragment を初期化する
            HowToUseOmamoriFragment fragment = new HowToUseOmamoriFragment();
            // Fragment に名字パラメータを渡す
            Bundle arguments = new Bundle();
            arguments.putString("myojiKanji", myojiKanji);
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "HowToUseOmamoriFragment")
                    .commit();
        }

        adView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);

        // レイアウト上の adView を新しいインスタンスに差し替えて広告を読み込む
        AdRequest adRequest = new AdRequest.Builder().build();
        // The parent must be a ViewGroup. The new AdView is appended at the end of that parent
        // rather than put back at the old index.
        ViewGroup linearLayout = (ViewGroup) adView.getParent();
        linearLayout.removeView(adView);

        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();

        // Specify your ad size here.
        adView.setAdSize(adSize);
        linearLayout.addView(adView);
        adView.loadAd(adRequest);
    }

    /** Called when leaving the activity. */
    @Override
    protected void onPause()
    {
        // The null check guards lifecycle calls that arrive before onCreate has set adView.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    /** Called when returning to the activity. */
    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }
}
