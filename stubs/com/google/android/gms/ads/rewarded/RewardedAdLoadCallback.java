// Stand-in for Google Mobile Ads: no ad network here; an ad "loads" and "shows" at once with
// nothing to see, calling the same callbacks a real ad would.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
