/*
 * Drives ExampleActivity in Robolectric against a local AdServer and prints what the banner shows.
 * It starts the stat service that init queued, then pumps the main looper until both example
 * callbacks have logged or 10 s pass. After that it prints the content of every banner placed in
 * the activity's content view, and finally stops the server.
 */
package cn.com.ad4.quad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.ad4.quad.view.QuadBannerAd;
import cn.com.ad4.stat.BiyiStatService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.AdServer;

/**
 * Runs ExampleActivity on Robolectric against the ad server stand-in and prints what happens;
 * not part of the tests: mvn -q test -Dtest=ExampleLauncher -Dpid=image
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Port 0 lets the system pick a free port, and AdServer reads the chosen port back into
        // its address.
        AdServer server = new AdServer(0, new File("stubs/ads"));
        System.setProperty("quad.server", server.address);
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, ExampleActivity.class).putExtra("pid", System.getProperty("pid", "image"));
        Activity activity = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        // Robolectric only records started services, so the one queued during init is built and
        // run here by hand, with startId 1.
        Robolectric.buildService(BiyiStatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The loop ends after two QuadExample log lines (the init and banner answers) or after 10
        // s; idling runs the callbacks posted to the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && ShadowLog.getLogsForTag("QuadExample").size() < 2; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Each content child is cast to QuadBannerAd. Its first child is a WebView for image
            // and html ads, whose loaded page is printed; otherwise it is a TextView, such as the
            // GDT BannerView, whose text is printed.
            View shown = ((QuadBannerAd) content.getChildAt(i)).getChildAt(0);
            System.out.println("the banner shows: " + (shown instanceof WebView
                    ? shadowOf((WebView) shown).getLastLoadDataWithBaseURL().data : ((TextView) shown).getText()));
        }
        server.stop();
    }
}
