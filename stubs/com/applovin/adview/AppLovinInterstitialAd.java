/*
 * Stand-in for an ad service: no ad SDK or ad server is reached here. Only the members the app
 * calls are present; every load answers "no fill" and nothing is ever shown.
 */
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd {
    /** No ad is ever loaded here. */
    public static boolean isAdReadyToDisplay(Activity activity) {
        return false;
    }

    /** Shows nothing; the request is logged so that it can be seen. */
    public static void show(Activity activity) {
        Log.i("AppLovinInterstitialAd", "show: no ad for " + activity.getClass().getSimpleName());
    }
}
