package cn.com.ad4.quad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.ad4.quad.base.AdRequester;

import com.qq.e.ads.banner.BannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

public class QuadBannerAdTest extends ServerTest {
    /**
     * The WebView is the banner's first child, and Robolectric keeps the last data passed to
     * loadDataWithBaseURL, which is the page text compared below.
     */
    private String page(Events events) {
        return shadowOf((WebView) events.ad.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void imageAdIsShownInAWebViewWithItsLabel() throws Exception {
        Events events = load("image");
        assertEquals(asList("ready"), events);
        assertTrue(page(events).contains("background-image:url('" + server.address + "img/banner.png')"));
        // The banner's second child is the label TextView.
        assertEquals("广告", ((TextView) events.ad.getChildAt(1)).getText().toString());
        // ServerTest.load passes key, 1.5, 2.5, type 1 and test true, so exactly one request with
        // this query is expected.
        assertEquals(1, received("/ad?app_key=key&pid=image&placement_type=1&lat=1.5&lon=2.5&test=1"));
    }

    @Test
    public void htmlAdIsLoadedAsItsPage() throws Exception {
        Events events = load("html");
        assertEquals(asList("ready"), events);
        assertEquals("<a href='" + server.address + "app.apk'>Get the app</a>", page(events));
    }

    @Test
    public void noAdGivesFailed204() throws Exception {
        // Three different pids must all end in the same 204 failure with the same message.
        assertEquals(asList("failed 204 暂无广告"), load("none"));
        assertEquals(asList("failed 204 暂无广告"), load("no_code"));
        assertEquals(asList("failed 204 暂无广告"), load("unknown_type"));
    }

    @Test
    public void unreachableServerGivesFailed404() throws Exception {
        // With the server stopped the connection fails. Only the prefix is compared because the
        // rest of the message is the exception text.
        server.stop();
        Events events = load("image");
        assertTrue(events.toString(), events.get(0).startsWith("failed 404 "));
    }

    @Test
    public void attachReportsShowOnce() throws Exception {
        // The show report is sent once per banner, but onAdShowed fires on every attach.
        Events events = load("image");
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(events.ad);
        // Reports are sent from another thread, so the test waits instead of asserting at once.
        waitFor(() -> received("/show?id=image") == 1);
        content.removeView(events.ad);
        content.addView(events.ad);
        // The fixed pause gives any second show report time to arrive before counting.
        Thread.sleep(300);
        assertEquals(1, received("/show"));
        assertEquals(asList("ready", "showed", "showed"), events);
    }

    /**
     * A down at (10,20) and an up at (30,40) on the WebView make a tap. The returned intent is the
     * activity it started, or null if none.
     */
    private Intent tap(Events events) {
        WebView web = (WebView) events.ad.getChildAt(0);
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapReportsClickAndOpensLandingPage() throws Exception {
        Events events = load("image");
        Intent opened = tap(events);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(server.address + "landing"), opened.getData());
        assertEquals(asList("ready", "click"), events);
        // The click report carries the down and up coordinates as dx/dy and ux/uy.
        waitFor(() -> received("/click?dx=10&dy=20&ux=30&uy=40") == 1);
    }

    @Test
    public void tapOpensDeepLinkWhenAnAppHandlesIt() throws Exception {
        Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("quaddemo://open"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.demo";
        app.activityInfo.name = "Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(deep, app);
        assertEquals(deep.getData(), tap(load("image")).getData());
    }

    private Intent clickHtmlLink() throws Exception {
        WebView web = (WebView) load("html").ad.getChildAt(0);
        // Calls the WebView client as a link click would; true means the SDK handled the URL
        // itself instead of letting the WebView navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.address + "app.apk"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void htmlLinkOpensWithoutStoragePermission() throws Exception {
        // Without storage permission the .apk link is started as a viewing intent, not downloaded.
        assertEquals(Uri.parse(server.address + "app.apk"), clickHtmlLink().getData());
    }

    @Test
    public void htmlLinkDownloadsWithStoragePermission() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission no activity starts. Instead one request is queued in DownloadManager
        // with the user agent as its User-Agent header.
        assertEquals(null, clickHtmlLink());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(server.address + "app.apk"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", AdRequester.getUserAgent(activity))));
    }

    @Test
    public void htmlLinkOpensTheInstalledApp() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        // Making com.example.game a launcher activity lets getLaunchIntentForPackage succeed, so
        // the installed app opens instead of a download.
        assertEquals(game, clickHtmlLink().getComponent());
    }

    @Test
    public void gdtAdIsAddedAndPassesClicks() throws Exception {
        Events events = load("gdt");
        BannerView banner = (BannerView) events.ad.getChildAt(0);
        assertEquals("GDT banner G1", banner.getText().toString());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(events.ad);
        banner.performClick();
        assertEquals(asList("ready", "showed", "click"), events);
    }

    @Test
    public void gdtNoAdTriesTheNextPid() throws Exception {
        Events events = load("gdt_second");
        // A GDT position with no ad is not reported as a failure; the next position, G2, is shown
        // instead.
        assertEquals(asList("ready"), events);
        assertEquals("GDT banner G2", ((BannerView) events.ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void gdtNoAdThenEntry4AsksServerForPlacementType2() throws Exception {
        Events events = load("gdt_then_native");
        assertEquals(asList("ready"), events);
        assertTrue(events.ad.getChildAt(0) instanceof WebView);
        // After GDT gives no ad, the SDK asks the server again with placement_type 2 and shows
        // that answer in a WebView.
        assertEquals(1, received("/ad?app_key=key&pid=gdt_then_native&placement_type=2"));
    }

    @Test
    public void gdtNoAdAtTheEndOfTheListFails() throws Exception {
        assertEquals(asList("failed " + BannerView.NO_AD + " no ad for an empty position id"), load("gdt_none"));
    }
}
