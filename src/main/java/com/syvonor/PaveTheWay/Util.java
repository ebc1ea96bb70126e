/*
 * Static helpers called from the game engine side: open a URL in a browser, report the system
 * language, show Chartboost interstitials on the UI thread, convert the screen size to
 * density-independent units, and read a stored flag from the default shared preferences. The
 * methods share no state beyond the activity that Cocos2dxHelper provides.
 */
package com.syvonor.PaveTheWay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.chartboost.sdk.Chartboost;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Util {

    private static final String TAG = Util.class.getName();
    private static Util instance = null;
    private static final String IS_PRO_VERSION = "isproversion";

    /**
     * Lazily creates one instance on first call.
     */
    public static Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    public static void openURL(String url)
    {
        if (!url.startsWith("https://") && !url.startsWith("http://")){
            url = "http://" + url;
        }
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Cocos2dxHelper.getActivity().startActivity(openUrlIntent);
    }

    public static String getDefaultSystemLanguage()
    {
        return Locale.getDefault().getLanguage();
    }



    //-------------------- PLAY HAVEN --------------

    private static void startPlayHaven()
    {

    }

    /**
     * The ad call is posted to the UI thread; an exception raised while posting is printed and not
     * rethrown.
     */
    public static void showFullScreenAd()
    {
        Log.v(TAG, "showFullScreenAd");
        try {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.showInterstitial("Default");
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the interstitial at the "IAP Store" location.
     */
    public static void showMoreGames()
    {
        Log.v(TAG, "showMoreGames");
        try {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.showInterstitial("IAP Store");
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same "IAP Store" interstitial as showMoreGames.
     */
    public static void showVideoAdvertise()
    {
        Log.v(TAG, "showVideoAdvertise");
        try {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.showInterstitial("IAP Store");
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public native void reward(int i);

    /**
     * The int cast truncates: 1920 pixels at density 2.75 gives 698.18, returned as 698.0.
     */
    public static float getScreenHeightInDP() {
        int screenHeightInPixels = Cocos2dxHelper.getActivity().getWindowManager().getDefaultDisplay().getHeight();
        float density = Cocos2dxHelper.getActivity().getResources().getDisplayMetrics().density;

        return (int) (screenHeightInPixels / density);
    }
    /**
     * Same conversion as the height; 1080 pixels at density 3.0 gives 360.0.
     */
    public static float getScreenWidthInDP() {
        int screenWidthInPixels = Cocos2dxHelper.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        float density = Cocos2dxHelper.getActivity().getResources().getDisplayMetrics().density;

        return (int) (screenWidthInPixels / density);
    }

    //------------ Shared

    public static boolean isProVer(Context ctx) {
        // Returns false when the flag was never stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_PRO_VERSION, false);
    }
}
