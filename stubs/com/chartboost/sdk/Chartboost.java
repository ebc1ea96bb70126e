package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chartboost ad SDK 8.x (the served 9.x has no showInterstitial(String)). It shows
 * no ad: it logs and keeps what it is asked, so that a run can see it.
 */
public class Chartboost {
    private static String sAppId;
    private static String sAppSignature;
    private static final List<String> sLocations = new ArrayList<String>();

    public static void startWithAppId(Context context, String appId, String appSignature) {
        Log.v("Chartboost", "start " + appId);
        sAppId = appId;
        sAppSignature = appSignature;
    }

    public static void showInterstitial(String location) {
        Log.v("Chartboost", "showInterstitial " + location);
        sLocations.add(location);
    }

    public static String getAppId() {
        return sAppId;
    }

    public static String getAppSignature() {
        return sAppSignature;
    }

    public static List<String> getShownLocations() {
        return sLocations;
    }
}
