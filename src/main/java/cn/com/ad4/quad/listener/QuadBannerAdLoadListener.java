/*
 * Banner events, which ServerTest records in call order as "ready", "failed code msg", "click" and
 * "showed".
 */
package cn.com.ad4.quad.listener;

import cn.com.ad4.quad.view.QuadBannerAd;

/** 横幅广告回调 */
public interface QuadBannerAdLoadListener {
    void onAdReady(QuadBannerAd ad);

    void onAdFailed(int code, String msg);

    void onAdClick();

    void onAdShowed();
}
