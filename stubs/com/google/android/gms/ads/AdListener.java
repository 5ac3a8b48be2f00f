/*
 * Stand-in for an ad service: no ad SDK or ad server is reached here. Only the members the app
 * calls are present; every load answers "no fill" and nothing is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
