package com.garvalio.fm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvalio.fm.core.MainActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page, for tests: starts the launcher, calls its bridge as the page's script does and hears
 * what the page is told.
 */
public final class Page {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    public final ShadowWebView webView = shadowOf(view);

    public void call(String plugin, String action, String args) {
        ((MainActivity) webView.getJavascriptInterface("FmBridge")).call(plugin, action, args, "7");
    }

    /**
     * The value of the next answer to a call.
     */
    public Object answer(boolean ok) {
        return told("fm.answer(\"7\"," + ok + ",");
    }

    /**
     * The value of the next event of that name.
     */
    public Object result(String event) {
        return told("fm.result(" + JSONObject.quote(event) + ",");
    }

    private Object told(final String start) {
        String script = until(new Callable<String>() {
            @Override
            public String call() {
                String script = webView.getLastEvaluatedJavascript();
                return script != null && script.startsWith(start) ? script : null;
            }
        });
        view.evaluateJavascript("", null);
        try {
            return new JSONArray("[" + script.substring(start.length(), script.length() - 1) + "]").get(0);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Runs the UI thread's tasks one by one until the condition answers, or fails after 5 s.
     */
    public static <T> T until(Callable<T> condition) {
        try {
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                T value = condition.call();
                if (value != null) {
                    return value;
                }
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    SystemClock.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        fail("timed out");
        return null;
    }
}
