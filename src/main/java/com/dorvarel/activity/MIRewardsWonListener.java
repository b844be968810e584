/*
 * Button callbacks that the reward result screens send to their hosting activity.
 */
package com.dorvarel.activity;

import com.dorvarel.data.Offer;

public interface MIRewardsWonListener {

    void tncBtnClicked();
    void drawAgainBtnClicked();
    void myRewardsBtnClicked();
    void rewardDetailsBtnClicked(Offer offer);

}
