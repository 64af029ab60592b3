/*
 * Accepts the same arguments as the other loaders, but its constructor does nothing and never
 * calls the listener.
 */
package cn.com.ad4.quad.loader;

import android.app.Activity;

import cn.com.ad4.quad.listener.ResultListener;

public final class InterstitialLoader {
    public InterstitialLoader(final Activity activity, final Boolean isTest, final String gdtAccessToken, final String gdtId, final String appKey, final String pid, float lat, float lon, final int placementType, final ResultListener listener) {
    }
}
