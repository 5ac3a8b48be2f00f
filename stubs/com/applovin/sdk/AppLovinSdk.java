/*
 * Stand-in for an ad service: no ad SDK or ad server is reached here. Only the members the app
 * calls are present; every load answers "no fill" and nothing is ever shown.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
