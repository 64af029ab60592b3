/*
 * Base class for the Robolectric tests. Before each test it starts a fresh AdServer, points the
 * quad.server property at it and builds a plain Activity; after each test it stops the server. Its
 * helpers pump the main looper while waiting, count received requests by prefix, and load a banner
 * whose listener events are recorded as strings in order.
 */
package cn.com.ad4.quad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.com.ad4.quad.listener.QuadBannerAdLoadListener;
import cn.com.ad4.quad.view.QuadBannerAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.AdServer;

/** Starts the ad server stand-in for each test and points quad.server at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected AdServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, so each test gets its own server and does not depend on port
        // 8080.
        server = new AdServer(0, new File("stubs/ads"));
        // AdRequester.server() reads this property on every call, so setting it before any load is
        // enough.
        System.setProperty("quad.server", server.address);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pass. The main looper is idled because SDK
        // callbacks are posted there and run only when it is idled. After 10 s the assertion fails
        // with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many requests the server received whose path and query start so. */
    protected long received(String prefix) {
        // A prefix match lets "/show" count "/show?id=image" as well.
        return server.received.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Loads a banner for pid as an app would and waits for its first answer. */
    protected Events load(String pid) throws Exception {
        Events events = new Events();
        // These fixed arguments (test true, key "key", coordinates 1.5 and 2.5, type 1) are where
        // the expected queries in the tests come from.
        new QuadBannerAd(activity).onCreate(true, "token", "gdt", "key", pid, 1.5f, 2.5f, 1, events);
        // The method returns at the first event, so later events such as "showed" or "click" are
        // appended to the same list as they happen.
        waitFor(() -> !events.isEmpty());
        return events;
    }

    /**
     * Being a list lets tests compare the whole event sequence with asList; ad holds the banner
     * last passed to onAdReady.
     */
    protected static class Events extends ArrayList<String> implements QuadBannerAdLoadListener {
        QuadBannerAd ad;

        public void onAdReady(QuadBannerAd ad) {
            this.ad = ad;
            add("ready");
        }

        public void onAdFailed(int code, String msg) {
            add("failed " + code + " " + msg);
        }

        public void onAdClick() {
            add("click");
        }

        public void onAdShowed() {
            add("showed");
        }
    }
}
