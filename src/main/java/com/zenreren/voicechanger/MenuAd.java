/*
 * Loads a Facebook interstitial and shows it as soon as it has loaded. If loading fails, it shows
 * an AppLovin interstitial on the given activity instead. Nothing is kept between calls: each call
 * builds a new ad and listener and makes its own load request.
 */
package com.zenreren.voicechanger;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class MenuAd {

	
	
	/**
	 * context supplies the ad unit id and the ad's context; activity is used only for the fallback
	 * ad.
	 */
	public static void showFBInterstitial(Context context, final Activity activity) {
		final com.facebook.ads.InterstitialAd FBInterstitialAd = new InterstitialAd(context, context.getString(R.string.FB_InterstitialAd_unit_id));
		FBInterstitialAd.loadAd();
		
	        FBInterstitialAd.setAdListener(new InterstitialAdListener() {
	            @Override
	            public void onInterstitialDisplayed(Ad ad) {
	            }

	            @Override
	            public void onInterstitialDismissed(Ad ad) {
	                //FB Interstitial dismissed callback
	            }

	            @Override
	            public void onError(Ad ad, AdError adError) {
	                //FB Interstitial Ad error callback
	            	AppLovinInterstitialAd.show(activity);
	            }

	            @Override
	            public void onAdLoaded(Ad ad) {
	                // Interstitial loaded, show it right away
	            	FBInterstitialAd.show();
	            }

	            @Override
	            public void onAdClicked(Ad ad) {
	                // Interstitial clicked callback
	            }

				@Override
				public void onLoggingImpression(Ad arg0) {
				}
	        });
	        
	        
	}
	

}
