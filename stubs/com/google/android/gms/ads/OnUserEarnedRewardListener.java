// Stand-in for Google Mobile Ads: no ad network here; an ad "loads" and "shows" at once with
// nothing to see, calling the same callbacks a real ad would.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
