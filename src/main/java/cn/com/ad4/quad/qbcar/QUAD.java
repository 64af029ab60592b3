/*
 * Static entry point that initialises the ad SDKs and keeps the shared settings in AdLoaders
 * fields. initSdk copies the app context, key, test flag and location into those fields and into
 * GPSTool, initialises AKAD and starts BiyiStatService. Once initFlag is 1, later calls do
 * nothing.
 */
package cn.com.ad4.quad.qbcar;

import android.content.Context;
import android.content.Intent;

import cn.com.ad4.quad.base.AdLoaders;
import cn.com.ad4.stat.BiyiStatService;
import cn.com.ad4.stat.GPSTool;

import com.ak.android.shell.AKAD;

public final class QUAD extends AdLoaders {

    public static void initSdk(Context context, String appKey) {
        // Defaults to non-test mode, with -1 for both coordinates.
        initSdk(context, appKey, false,-1,-1);
    }

    public static void initSdk(Context context, String appKey, Boolean isTest,float lat, float lon) {
        if (initFlag != 1) {
            try {
                gdtAccessToken = "YOUR_GDT_ACCESS_TOKEN";
                gdt_id = "YOUR_GDT_APP_ID";

                appContext = context.getApplicationContext();
                AdLoaders.appKey = appKey;
                AdLoaders.isTest = isTest;
                AKAD.initSdk(appContext, false, isTest);
                AKAD.getNativeSplashAd(appContext, "YOUR_AKAD_SPLASH_AD_ID", 1, null);
                latitude = lat;
                longitude = lon;
                GPSTool.setLatitude(lat);
                GPSTool.setLongitude(lon);
                // Set only after every step above has succeeded, so an exception leaves initFlag
                // unchanged and the next call runs the whole setup again.
                initFlag = 1;
            } catch (Exception e) {
            }

            // Runs even when the block above failed; if appContext was never set, the resulting
            // exception is swallowed here as well.
            try {
                intent = new Intent(appContext, BiyiStatService.class);
                appContext.startService(intent);
            } catch (Exception e) {
            }
        }
    }
}
