/*
 * Loads a banner ad into an activity and reduces the outcome to a boolean. The constructor does
 * all the work. It creates a QuadBannerAd and starts its request. When the ad is ready, it adds
 * the ad over the activity's content using the layout params the ad set on itself, then reports
 * true; any failure reports false.
 */
package cn.com.ad4.quad.loader;

import android.app.Activity;

import cn.com.ad4.quad.listener.QuadBannerAdLoadListener;
import cn.com.ad4.quad.listener.ResultListener;
import cn.com.ad4.quad.view.QuadBannerAd;

public final class BannerLoader {
    public BannerLoader(final Activity activity, final Boolean isTest, final String gdtAccessToken, final String gdtId, final String appKey, final String pid, float lat, float lon, final int placementType, final ResultListener listener) {
        new QuadBannerAd(activity).onCreate(isTest, gdtAccessToken, gdtId, appKey, pid, lat, lon, placementType, new QuadBannerAdLoadListener() {
            @Override
            public void onAdReady(QuadBannerAd ad) {
                activity.addContentView(ad, ad.getLayoutParams());
                listener.onResult(true);
            }

            @Override
            public void onAdFailed(int code, String msg) {
                listener.onResult(false);
            }

            // Click and show events are not used, since the caller only learns success or failure.
            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdShowed() {
            }
        });
    }
}
