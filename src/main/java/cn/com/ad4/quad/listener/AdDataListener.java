/*
 * AdRequester calls one of these, on the main thread, for each request.
 */
package cn.com.ad4.quad.listener;

import org.json.JSONObject;

/** 广告服务器应答回调 */
public interface AdDataListener {
    void onResponse(JSONObject response);

    void onError(int code, String msg);
}
