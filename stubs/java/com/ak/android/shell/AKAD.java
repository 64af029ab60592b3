// Stand-in for the AKAD ad SDK, which no registry serves: it notes that it was started and shows no ad.
package com.ak.android.shell;

import android.content.Context;

public final class AKAD {
    public static boolean started;

    public static void initSdk(Context context, boolean debug, boolean isTest) {
        started = true;
    }

    public static void getNativeSplashAd(Context context, String adId, int count, Object listener) {
    }
}
