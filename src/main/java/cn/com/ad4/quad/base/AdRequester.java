/*
 * Builds an ad request URL from the host's settings, fetches it on a new thread and hands the
 * parsed JSON or the failure back to the listener on the main thread. Its static helpers serve
 * other classes: the server base address, URL encoding, the user agent and density strings,
 * fire-and-forget report pings, and opening an installed app or queueing a download for an ad.
 * Every HTTP call goes through get, which sends the device id as the User-Agent header.
 */
package cn.com.ad4.quad.base;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import cn.com.ad4.quad.listener.AdDataListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** 向广告服务器请求广告 */
public class AdRequester {
    /**
     * This value is sent as the User-Agent header of the ad request.
     */
    private final String deviceId;
    private final String url;
    private final AdDataListener listener;

    public AdRequester(Activity activity, Boolean isTest, String deviceId, String appKey, String pid, float lat, float lon, int placementType, AdDataListener listener) {
        this.deviceId = deviceId;
        this.listener = listener;
        // The URL is built once. Text values are URL-encoded and floats are printed by Java string
        // concatenation. For example, key "key", pid "image", type 1, lat 1.5, lon 2.5 and isTest
        // true give ad?app_key=key&pid=image&placement_type=1&lat=1.5&lon=2.5&test=1 after the
        // server address. A null or false isTest gives test=0.
        this.url = server() + "ad?app_key=" + encode(appKey) + "&pid=" + encode(pid) + "&placement_type=" + placementType
                + "&lat=" + lat + "&lon=" + lon + "&test=" + (Boolean.TRUE.equals(isTest) ? 1 : 0);
    }

    /** 广告服务器地址: 系统属性 quad.server */
    public static String server() {
        // The address ends in a slash, so callers append paths such as "ad?" directly.
        return System.getProperty("quad.server", "http://127.0.0.1:8080/");
    }

    public static String encode(String value) {
        try {
            // Null becomes the empty string, so a missing app key gives "app_key=" rather than
            // "app_key=null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call starts a new thread and a new request. The listener is called once, on the main
     * looper: onResponse with the parsed object, or onError with code -1 and the exception text.
     */
    public void request() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                try {
                    // Parsing happens on the worker thread, so a body that is not a JSON object
                    // also ends in onError.
                    final JSONObject res = new JSONObject(get(url, deviceId));
                    main.post(new Runnable() {
                        public void run() {
                            listener.onResponse(res);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            listener.onError(-1, e.toString());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * BiyiStatService passes this string as the deviceId of its ping, so it becomes that request's
     * User-Agent.
     */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static String getDensity(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /** 已安装 package_name 则打开, 否则用 DownloadManager 下载 landing_url */
    public static void downloadOrOpen(Activity activity, JSONObject ad, String deviceId) {
        String packageName = ad.optString("package_name");
        // optString gives "" for a missing package_name, which skips the lookup. The launch intent
        // is null when no installed package of that name has a launcher activity, and then the
        // download path runs.
        Intent launch = packageName.equals("") ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            activity.startActivity(launch);
            return;
        }
        // The file is saved in the public Downloads folder under the last path segment of
        // landing_url; for example, …/app.apk is saved as app.apk.
        Uri uri = Uri.parse(ad.optString("landing_url"));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.addRequestHeader("User-Agent", deviceId);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** 上报: GET 请求, 失败不影响宿主 */
    public static void pingUrl(String url, String deviceId) {
        // get blocks until the whole body has been read, so callers run this off the main thread,
        // as BiyiStatService does. Every IOException, including a malformed URL, is dropped here.
        try {
            get(url, deviceId);
        } catch (IOException e) {
        }
    }

    /** GET 请求, 设备标识作 User-Agent, 返回应答内容 */
    private static String get(String url, String deviceId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", deviceId);
        // For an HTTP error status, HttpURLConnection throws an IOException here instead of
        // returning a stream.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
