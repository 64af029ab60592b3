/*
 * Initialises the SDK synchronously and reports true only when QUAD.initFlag is 1 afterwards. That
 * also holds if an earlier call already succeeded. The ad-specific parameters are ignored.
 */
package cn.com.ad4.quad.loader;

import android.app.Activity;

import cn.com.ad4.quad.listener.ResultListener;
import cn.com.ad4.quad.qbcar.QUAD;

public final class InitLoader {
    public InitLoader(final Activity activity, final Boolean isTest, final String gdtAccessToken, final String gdtId, final String appKey, final String pid, float lat, float lon, final int placementType, final ResultListener listener) {
        QUAD.initSdk(activity, appKey, isTest, lat, lon);
        listener.onResult(QUAD.initFlag == 1);
    }
}
