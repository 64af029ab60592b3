/*
 * Starts an ACTION_VIEW intent and reports through the listener whether starting it worked.
 */
package cn.com.ad4.quad.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.com.ad4.quad.listener.ResultListener;

/** 打开广告链接: 有应用能处理 deepLink 时打开它, 否则在浏览器中打开 url */
public class AdLinkOpener {
    public void open(Activity activity, String deepLink, String url, ResultListener listener) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (deepLink != null && !deepLink.equals("")) {
                Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                if (deep.resolveActivity(activity.getPackageManager()) != null) {
                    intent = deep;
                }
            }
            activity.startActivity(intent);
            listener.onResult(true);
        } catch (Exception e) {
            listener.onResult(false);
        }
    }
}
