package cn.com.ad4.quad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

public class QuadBannerAdTest extends ServerTest {
    private String page(Events events) {
        return shadowOf((WebView) events.ad.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void imageAdIsShownInAWebViewWithItsLabel() throws Exception {
        Events events = load("image");
        assertEquals(asList("ready"), events);
        assertTrue(page(events).contains("background-image:url('" + server.address + "img/banner.png')"));
        assertEquals("广告", ((TextView) events.ad.getChildAt(1)).getText().toString());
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
        assertEquals(asList("failed 204 暂无广告"), load("none"));
    }

    @Test
    public void unreachableServerGivesFailed404() throws Exception {
        server.stop();
        Events events = load("image");
        assertTrue(events.toString(), events.get(0).startsWith("failed 404 "));
    }
}
