/*
 * A started service that, for each start command, pings the server's stat path with the app key
 * and the GPSTool coordinates. The ping runs on its own thread, and the service then stops itself
 * for that startId. START_NOT_STICKY means it is not restarted after being killed.
 */
package cn.com.ad4.stat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.ad4.quad.base.AdLoaders;
import cn.com.ad4.quad.base.AdRequester;

/** 向广告服务器的统计地址上报 SDK 启动, 然后停止 */
public class BiyiStatService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With key1, 1.5 and 2.5 this is stat?app_key=key1&lat=1.5&lon=2.5, which QuadTest checks.
        final String url = AdRequester.server() + "stat?app_key=" + AdRequester.encode(AdLoaders.appKey)
                + "&lat=" + GPSTool.getLatitude() + "&lon=" + GPSTool.getLongitude();
        final String deviceId = AdRequester.getUserAgent(this);
        new Thread() {
            public void run() {
                AdRequester.pingUrl(url, deviceId);
                // stopSelf(startId) stops the service only if no later start command has arrived
                // since.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
