/*
 * Covers SDK start-up and the two loader wrappers. QUAD.initSdk stores its settings in AdLoaders
 * and GPSTool, starts AKAD and queues BiyiStatService, but only on the first call. The stat
 * service sends exactly one request and then stops itself. InitLoader answers while still inside
 * its constructor. BannerLoader adds a ready banner to the activity's content, or answers false
 * and adds nothing when there is no ad.
 */
package cn.com.ad4.quad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import cn.com.ad4.quad.base.AdLoaders;
import cn.com.ad4.quad.loader.BannerLoader;
import cn.com.ad4.quad.loader.InitLoader;
import cn.com.ad4.quad.qbcar.QUAD;
import cn.com.ad4.quad.view.QuadBannerAd;
import cn.com.ad4.stat.BiyiStatService;
import cn.com.ad4.stat.GPSTool;

import com.ak.android.shell.AKAD;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class QuadTest extends ServerTest {
    @Test
    public void initKeepsSettingsStartsStatServiceAndRunsOnce() {
        // The flag is reset so that the first initSdk call below actually runs.
        AdLoaders.initFlag = 0;
        Application app = RuntimeEnvironment.getApplication();
        QUAD.initSdk(activity, "key1", true, 1.5f, 2.5f);
        assertEquals(1, AdLoaders.initFlag);
        assertEquals("key1", AdLoaders.appKey);
        assertTrue(AdLoaders.isTest);
        assertEquals(1.5f, GPSTool.getLatitude(), 0);
        assertEquals(2.5f, GPSTool.getLongitude(), 0);
        assertTrue(AKAD.started);
        // Robolectric records started services rather than running them, so the next recorded one
        // must be the stat service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BiyiStatService.class.getName(), started.getComponent().getClassName());

        // A second call, even with another key, changes nothing and queues no service, because
        // initFlag is already 1.
        QUAD.initSdk(activity, "key2");
        assertEquals("key1", AdLoaders.appKey);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statServiceReportsStartThenStops() throws Exception {
        AdLoaders.appKey = "key1";
        GPSTool.setLatitude(1.5f);
        GPSTool.setLongitude(2.5f);
        ServiceController<BiyiStatService> service = Robolectric.buildService(BiyiStatService.class).create().startCommand(0, 7);
        // The test waits until the background ping has finished and the service has stopped
        // itself; the server should then hold only the stat request.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(asList("/stat?app_key=key1&lat=1.5&lon=2.5"), server.received);
    }

    @Test
    public void initLoaderAnswersTrueAfterInit() {
        AdLoaders.initFlag = 0;
        List<Boolean> answers = new ArrayList<>();
        new InitLoader(activity, false, "", "", "key", "image", 1, 2, 1, answers::add);
        // There is no waitFor here, so the answer must already be given when the constructor
        // returns.
        assertEquals(asList(true), answers);
        assertEquals(1, AdLoaders.initFlag);
    }

    @Test
    public void bannerLoaderAddsReadyBannerOrAnswersFalse() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        new BannerLoader(activity, true, "", "", "key", "image", 1, 2, 1, answers::add);
        waitFor(() -> answers.size() == 1);
        new BannerLoader(activity, true, "", "", "key", "none", 1, 2, 1, answers::add);
        waitFor(() -> answers.size() == 2);
        assertEquals(asList(true, false), answers);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the "image" banner was added; the "none" load answered false and left content
        // unchanged.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof QuadBannerAd);
    }
}
