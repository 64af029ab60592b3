/*
 * Runs SDK init and then a banner load from onCreate, both with the same fixed key, coordinates
 * and placement type 1. Each yes/no answer is logged under the tag QuadExample, and
 * ExampleLauncher counts those lines to know that both have answered.
 */
package cn.com.ad4.quad.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.com.ad4.quad.loader.BannerLoader;
import cn.com.ad4.quad.loader.InitLoader;

/** The app's part: init the SDK, then a banner for the pid given in the intent. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent has no pid extra; ExampleLauncher always sets one.
        String pid = getIntent().getStringExtra("pid");
        new InitLoader(this, true, "", "", "example-app-key", pid, 39.9f, 116.4f, 1,
                isSuccess -> Log.i("QuadExample", "init: " + isSuccess));
        new BannerLoader(this, true, "", "", "example-app-key", pid, 39.9f, 116.4f, 1,
                isSuccess -> Log.i("QuadExample", "banner: " + isSuccess));
    }
}
