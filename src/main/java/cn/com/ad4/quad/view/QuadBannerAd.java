/*
 * Banner view that requests an ad through AdRequester and shows either a server-supplied creative
 * in a WebView or a GDT BannerView, reporting outcomes to a QuadBannerAdLoadListener. Callers
 * construct it with an Activity and then call onCreate. onCreate stores the request parameters and
 * starts the request; the response code picks the path: 200 goes to SetNative, 0 walks the q
 * fallback list through setGdtBanner, and anything else fails. The state field records which path
 * ran, and only the native path drives the show and click report URLs taken from adObject.
 * onAdReady hands over the view itself so the caller can add it to a layout.
 */
package cn.com.ad4.quad.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ad4.quad.base.AdRequester;
import cn.com.ad4.quad.listener.AdDataListener;
import cn.com.ad4.quad.listener.QuadBannerAdLoadListener;
import cn.com.ad4.quad.listener.ResultListener;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuadBannerAd extends RelativeLayout {
    /**
     * Hosting activity, used as the context for child views, permission checks, density lookups
     * and link opening.
     */
    Activity activity;

    /**
     * Request parameters kept from onCreate so that onNoAD can call onCreate again with the same
     * values when the fallback list reaches an entry of type 4.
     */
    private String token;
    private String gdtId;
    private String appKey;
    private String pid;
    private float longitude;
    private float latitude;
    private Boolean testMode = false;
    /**
     * Set to 1 on the first onAttachedToWindow so show_report URLs are pinged at most once, even
     * if the view is detached and attached again.
     */
    private int showReported = 0;
    /**
     * 0 until an ad path is taken, 1 once SetNative runs, 2 when the GDT path starts; only state 1
     * sends click and show reports.
     */
    private int state = 0;
    /**
     * True when the native ad supplied its own html; reportClick then leaves navigation to links
     * inside the WebView.
     */
    private Boolean hasHtml = false;
    /**
     * Limits click_report pings to the first reported click of this view.
     */
    private Boolean clickReported = false;
    /**
     * Read from the native ad's action_type: 0 opens a link, 1 goes through
     * AdRequester.downloadOrOpen.
     */
    int actionType;
    /**
     * First element of the response's ads array, set by SetNative and read again by reportClick
     * and onAttachedToWindow.
     */
    JSONObject adObject;
    /**
     * Touch coordinates in pixels, truncated to int. An up coordinate of 0 means no pending
     * release, so both up values are reset to 0 after a click is reported.
     */
    private int upX,upY,downX,downY;
    private QuadBannerAdLoadListener listener=null;

    /**
     * Position in adArray of the next fallback entry to try. onResponse starts it at 0 and leaves
     * it at 1 after handling the first entry.
     */
    private int index;

    private JSONObject response=null;

    /**
     * The response's q list of fallback entries. Each entry's c value picks the path (99 loads a
     * GDT banner, 4 repeats the request) and its pid names the GDT slot.
     */
    private JSONArray adArray;


    /**
     * Filled from AdRequester.getUserAgent in onCreate and passed to the request and to every
     * ping.
     */
    String deviceId = "";

    private String adType;

    /**
     * Only stores the activity; nothing is loaded until onCreate.
     */
    public QuadBannerAd(Activity activity) {
        super(activity);
        this.activity = activity;

    }

    /**
     * Saves the parameters for later retries and issues one AdRequester request. Results arrive
     * later through the listener, never through a return value. Calling it again, as onNoAD does,
     * replaces response and restarts index at 0.
     */
    public void onCreate(
            final Boolean isTest,
            final String gdtAccessToken,
            final String gdtId,
            final String appKey,
            final String pid,
            float lat, float lon,
            final int placementType,
            final QuadBannerAdLoadListener quadBannerAdLoadListener
    ) {
        listener = quadBannerAdLoadListener;
        testMode = isTest;
        deviceId = AdRequester.getUserAgent(activity);
        this.gdtId = gdtId;
        this.token = gdtAccessToken;
        this.appKey = appKey;
        this.pid = pid;
        latitude = lat;
        longitude = lon;
        AdRequester ad = new AdRequester(activity, isTest, deviceId, appKey, pid, lat, lon, placementType, new AdDataListener() {
            @Override
            public void onResponse(JSONObject res) {
                // Each response replaces the previous one and restarts the fallback walk at the
                // first q entry.
                response = res;
                index = 0;
                // If code is missing, getInt throws before q is read, so code stays -1, adArray
                // keeps any earlier value and the last else reports failure.
                int code = -1;
                try{
                    code = response.getInt("code");
                    adArray = response.optJSONArray("q");
                }catch (JSONException e){
                }


                // Code 200 carries a native ad in ads; code 0 carries only the q list, whose first
                // entry must be of type 99 to be tried at all.
                if (code == 200) {
                    SetNative();
                } else if (code == 0 && adArray != null) {
                    // optInt turns a missing c into 0, so it reads as "0" and fails the 99 test.
                    adType = "" + adArray.optJSONObject(0).optInt("c");
                    if (adType.equals("99")) {
                        state = 2;
                        setGdtBanner();
                    } else {
                        quadBannerAdLoadListener.onAdFailed(204, "暂无广告");
                    }
                } else {
                    quadBannerAdLoadListener.onAdFailed(204, "暂无广告");
                }
                // Runs after setGdtBanner has already started the BannerView, so a later onNoAD
                // sees index 1 and looks at the second q entry.
                index += 1;
            }

            @Override
            public void onError(int code, String msg) {
                // Request errors are always reported as 404 with the requester's message, whatever
                // code the requester gave.
                quadBannerAdLoadListener.onAdFailed(404,msg);
            }
        });
        ad.request();
    }
    /**
     * Builds the native banner from the first ads entry. It creates a WebView that shows either
     * the ad's html or a page with its first image_url as the background, adds a small label in
     * the bottom-right corner, and sets up touch handling that reports clicks. Any JSONException,
     * such as a missing ads array or, without html, a missing image_url, reports failure 204
     * instead of onAdReady.
     */
    public void SetNative(){
        // Set before anything can fail, so state is 1 even when this method ends in onAdFailed.
        state = 1;
        try{
            adObject = response.getJSONArray("ads").getJSONObject(0);
            actionType = adObject.optInt("action_type");

            WebView mWebView = new WebView(this.activity);
            String density = AdRequester.getDensity(this.activity);
            // Scale factor for the banner size. For example, a density of "2.0" makes the banner
            // 640 by 120 pixels further down.
            double den = Double.parseDouble(density);

            mWebView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Maps the screen density bucket to a default zoom. High, extra-high and TV use FAR;
            // low uses CLOSE; medium and any other value use MEDIUM.
            int mDensity = metrics.densityDpi;
            if (mDensity == DisplayMetrics.DENSITY_HIGH) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            } else if (mDensity == DisplayMetrics.DENSITY_LOW) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            } else if (mDensity == DisplayMetrics.DENSITY_XHIGH) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (mDensity == DisplayMetrics.DENSITY_TV) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }

            String html = adObject.optString("html");
            // When html is absent, a page is built around the first image_url, scaled with contain
            // and centred so the whole image fits inside the banner.
            if (html.equals("")) {
                // getJSONArray throws if image_url is missing, and getString(0) throws if it is
                // empty; either ends in onAdFailed.
                String imgStr = adObject.getJSONArray("image_url").getString(0);
                // The image URL passes through cssUrlEscape because it is placed inside a
                // single-quoted CSS url() value.
                html = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<meta charset=\"utf-8\">" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                        "<style type=\"text/css\">" +
                        "html,body{overflow:hidden;width:100%;height:100%;margin:0;padding:0;}" +
                        "body{background-size:contain;background-position:center;background-repeat:no-repeat;}" +
                        "</style>" +
                        "</head>" +
                        "<body style=\"background-image:url('" + cssUrlEscape(imgStr) + "')\"></body>" +
                        "</html>";
            } else {
                this.hasHtml = true;
            }


            mWebView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only http and https navigations are intercepted; other schemes return false
                    // and the WebView handles them itself.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        view.stopLoading();
                        // actionType 0, or actionType 1 without WRITE_EXTERNAL_STORAGE, opens the
                        // tapped URL through AdLinkOpener. actionType 1 with the permission
                        // downloads or opens the ad's own target instead. Any other value does
                        // nothing but still cancels the navigation.
                        if (actionType != 0 && (actionType != 1 || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            if (actionType == 1) {
                                AdRequester.downloadOrOpen(activity, adObject, deviceId);
                            }
                        } else {
                            AdLinkOpener ad = new AdLinkOpener();
                            ad.open(activity, null, url, new ResultListener() {
                                @Override
                                public void onResult(Boolean isSuccess) {

                                }
                            });
                        }
                        return true;
                    }
                    return false;
                }

                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Fades the WebView from half to full opacity over 500 ms each time a page
                    // finishes loading; the listener callbacks do nothing.
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mWebView, View.ALPHA, 0.5f, 1f);
                    alpha.setDuration(500);
                    alpha.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    alpha.start();
                }
            });

            // Label pinned to the bottom-right corner of this layout, 16 px above the bottom edge.
            TextView ad = new TextView(this.activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 16);
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(ALIGN_PARENT_RIGHT);
            ad.setLayoutParams(params);
            ad.setTextColor(Color.WHITE);
            ad.setPadding(4, 2, 4, 4);
            ad.setBackgroundColor(0x95999999);
            ad.setText("广告");
            ad.setTextSize(10);
            // Fixed 320 by 60 size scaled by den. BannerLoader passes these params to
            // addContentView.
            this.setLayoutParams(new RelativeLayout.LayoutParams((int) (320 * den), (int) (60 * den)));
            this.addView(mWebView);
            this.addView(ad,params);

            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int iAction = event.getAction();
                    // The down position is kept so that the click report can carry both ends of
                    // the touch.
                    if(iAction==MotionEvent.ACTION_DOWN){
                        downX = (int)event.getX();
                        downY = (int)event.getY();
                    }
                    if(iAction == MotionEvent.ACTION_UP){
                        upX = (int)event.getX();
                        upY = (int)event.getY();
                        // A release at x or y equal to 0 is not treated as a click. Otherwise the
                        // click is reported, the listener is told, and the up values are cleared.
                        if (upX > 0&&upY > 0){
                            reportClick(activity, String.valueOf(downX), String.valueOf(downY), String.valueOf(upX), String.valueOf(upY));
                            if (listener!=null){
                                listener.onAdClick();
                            }
                            upX = 0;
                            upY = 0;
                        }
                    }
                    // Returning false leaves the event to the WebView, so links inside the html
                    // still navigate and reach shouldOverrideUrlLoading.
                    return false;
                }
            });
            // Hands over this view, already sized, so the caller can add it using getLayoutParams.
            listener.onAdReady(this);
        }catch (JSONException e){
            listener.onAdFailed(204, "暂无广告");
        }
    }
    /**
     * Loads a GDT BannerView using gdtId and the pid of a q entry, and adds it to this layout only
     * after onADReceiv. On onNoAD it moves along q. If every entry has been tried, it fails. An
     * entry of type 99 loads another GDT banner, an entry of type 4 repeats the whole request with
     * placement type 2, and anything else fails with the GDT error.
     */
    public void setGdtBanner(){

        // Uses the entry at index - 1, clamped to 0. For example, the first call from onResponse
        // has index 0 and uses q[0]; a retry from onNoAD after index++ to 2 uses q[1].
        final BannerView bv = new BannerView(this.activity, ADSize.BANNER, this.gdtId, response.optJSONArray("q").optJSONObject(Math.max(index - 1, 0)).optString("pid"));
        bv.setRefresh(0);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                // index equals the list length once the last q entry has been tried (for example,
                // a one-entry list with index 1), so the GDT error is passed on.
                if(adArray.length() == index){
                    listener.onAdFailed(error.getErrorCode(),error.getErrorMsg());
                }else{
                    String temp = "";
                    try{
                        // If the entry is not an object, the exception leaves temp empty and the
                        // last else reports failure.
                        temp = ""+adArray.getJSONObject(index).optInt("c");
                    }catch (JSONException e){
                    }
                    if(temp.equals("99")){
                        index++;
                        setGdtBanner();
                    }else if(temp.equals("4")){
                        index++;
                        // onCreate issues a new request, and its onResponse resets index to 0, so
                        // the fallback walk starts over on the new response.
                        onCreate(testMode,token,gdtId,appKey,pid,latitude,longitude,2,listener);
                    }else{
                        listener.onAdFailed(error.getErrorCode(),error.getErrorMsg());
                    }
                }
            }
            @Override
            public void onADReceiv() {
                // Does nothing the first time, since bv is only added below; on a second
                // onADReceiv it keeps bv from being added twice.
                removeView(bv);
                String density = AdRequester.getDensity(activity);
                double den = Double.parseDouble(density);
                // Width is 320 scaled by density and height is left to the banner; for example,
                // den 3.0 gives a width of 960 px.
                setLayoutParams(new RelativeLayout.LayoutParams((int) (320*den), ViewGroup.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_IN_PARENT);
                bv.setLayoutParams(params);
                addView(bv);
                listener.onAdReady(QuadBannerAd.this);
            }
            @Override
            public void onADClicked() {
                super.onADClicked();
                listener.onAdClick();
            }

            @Override
            public void onADExposure() {
                super.onADExposure();
                listener.onAdShowed();
            }
        });
        bv.loadAD();



    }

    /**
     * Copies letters, digits and the characters :/.?=_-%~#+, unchanged, and writes every other
     * char as a CSS hex escape followed by a space, which ends the escape. For example, a b'
     * becomes a\20 b\27 , so neither spaces nor quotes can end the url('...') value.
     */
    private static String cssUrlEscape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ":/.?=_-%~#+,".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Acts only for a native ad (state 1). The first call pings every click_report URL, each on
     * its own thread, after substituting the down and up coordinates; later calls skip the pings.
     * When the ad has no html, every call also navigates: actionType 0 opens deepLink with
     * landing_url, and actionType 1 calls downloadOrOpen. A JSONException, such as a missing
     * click_report or landing_url, silently stops the rest of the call.
     */
    private void reportClick(Activity activity, String dX, String dY, String uX, String uY) {
        try {
            if (state == 1) {
                if (!clickReported) {
                    JSONArray re = adObject.getJSONArray("click_report");
                    if (re.length() > 0) {
                        for (int i = 0; i < re.length(); i++) {
                            // Copied into finals so each thread captures its own index and the
                            // coordinates of this click.
                            final int finalI = i;
                            final JSONArray urls = re;
                            final String downX = dX;
                            final String downY = dY;
                            final String upX = uX;
                            final String upY = uY;
                            new Thread() {
                                public void run() {
                                    try {
                                        String url = urls.getString(finalI);
                                        // For example, with downX "15", a URL containing
                                        // A_CLK_PNT_DOWN_X gets 15 in its place.
                                        url = url.replace("A_CLK_PNT_DOWN_X", downX);
                                        url = url.replace("A_CLK_PNT_DOWN_Y", downY);
                                        url = url.replace("A_CLK_PNT_UP_X", upX);
                                        url = url.replace("A_CLK_PNT_UP_Y", upY);
                                        AdRequester.pingUrl(url, deviceId);
                                    } catch (JSONException e) {

                                    }
                                }
                            }.start();
                        }
                    }
                    // Reached only after every ping thread has started. If click_report is
                    // missing, this line is skipped and a later click tries again.
                    clickReported = true;
                }
                // With html, navigation comes instead from links inside the WebView, handled by
                // shouldOverrideUrlLoading.
                if (!this.hasHtml) {
                    if (actionType == 0) {
                        AdLinkOpener ad = new AdLinkOpener();
                        ad.open(activity, adObject.optString("deepLink"), adObject.getString("landing_url"), new ResultListener() {
                            @Override
                            public void onResult(Boolean isSuccess) {
                            }
                        });
                    } else if (actionType == 1) {
                        AdRequester.downloadOrOpen(activity, adObject, this.deviceId);
                    }
                }
            }
        }catch (JSONException e){

        }
    }
    /**
     * Tracks touches that reach the container itself. reportClick runs on any event while upX is
     * positive, not only on ACTION_UP, and the up coordinates are reset afterwards. The WebView's
     * touch listener writes the same coordinate fields, so both paths share them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            downX = (int)event.getX();
            downY = (int)event.getY();
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
            upX = (int)event.getX();
            upY = (int)event.getY();
        }
        if (upX > 0){
            reportClick(activity, String.valueOf(downX), String.valueOf(downY), String.valueOf(upX), String.valueOf(upY));
            upX = 0;
            upY = 0;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs when the view joins a window, for example after BannerLoader adds it. For a native ad,
     * the show_report URLs are pinged once, each on its own thread. showReported becomes 1 for a
     * GDT ad too, so a later attach never pings. For a native ad, onAdShowed is called on every
     * attach, while GDT ads report showing through onADExposure.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (showReported != 1){
                if (state == 1) {
                    final JSONArray jsonArray = adObject.getJSONArray("show_report");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final int finalI = i;
                        new Thread() {
                            public void run() {
                                try {
                                    AdRequester.pingUrl(jsonArray.get(finalI).toString(), deviceId);
                                } catch (JSONException e) {

                                }
                            }
                        }.start();
                    }
                }
                // Skipped when show_report is missing, because getJSONArray throws first; a later
                // attach then tries again.
                showReported = 1;
            }
        }catch (JSONException e){

        }
        // Outside the try, so it runs even when show_report is missing.
        if (state == 1) {
            listener.onAdShowed();
        }
    }
}
