/*
 * Ties the engine's activity to ads and billing: the engine's onCreate runs before Chartboost
 * starts, and results of purchases started from this activity come back through onActivityResult.
 */
package com.syvonor.PaveTheWay;

import android.content.Intent;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: it starts Chartboost and hands purchase results to PurchaseManager. */
public class PaveTheWay extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Chartboost.startWithAppId(this, getString(R.string.chartboost_id), getString(R.string.chartboost_sign));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // False means PurchaseManager did not claim the result; only then does the engine's
        // activity get it.
        if (!PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
