package com.garvalio.fm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvalio.fm.core.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page, for tests: starts the launcher and calls its bridge as the page's script does.
 */
public final class Page {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final ShadowWebView webView = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

    public void call(String plugin, String action, String args) {
        ((MainActivity) webView.getJavascriptInterface("FmBridge")).call(plugin, action, args, "7");
    }

    /**
     * Runs the UI thread's tasks one by one until the page is told the script, or fails after 5 s.
     */
    public void await(String script) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (script.equals(webView.getLastEvaluatedJavascript())) {
                return;
            }
            if (!shadowOf(Looper.getMainLooper()).getScheduler().runOneTask()) {
                SystemClock.sleep(10);
            }
        }
        fail("the page was told " + webView.getLastEvaluatedJavascript() + ", not " + script);
    }
}
