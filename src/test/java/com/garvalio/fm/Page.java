/*
 * Drives the launcher Activity under Robolectric the way the page's script would. Building a Page
 * sets up MainActivity, finds the WebView placed first in its content frame, and registers a fake
 * "media" provider that serves the shared media list. Tests go through the bridge with call, which
 * always uses the callback id "7", and read back what the app evaluated into the page with answer
 * or result. Both rely on told, which pumps the main looper through until the last evaluated
 * script starts with the expected prefix, then parses its first argument as JSON. Only the last
 * evaluated script is read, so a test must wait for one answer before making the next call.
 */
package com.garvalio.fm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.garvalio.fm.core.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page, for tests: starts the launcher, calls its bridge as the page's script does and hears
 * what the page is told.
 */
public final class Page {

    /**
     * setup() runs the Activity through create, start, resume and visible, so it is in front when
     * a test begins.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * The WebView must be the first child of the content frame; its shadow below records loaded
     * URLs, evaluated scripts and the bridge object.
     */
    private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    public final ShadowWebView webView = shadowOf(view);

    /**
     * The files in the device's MediaStore, newest first.
     */
    public final List<String> media = new ArrayList<>();

    /**
     * The device's media provider: its tables list the media files, and it scans a file into its
     * own Uri.
     */
    public Page() {
        // The provider reads media at each query, so paths added after construction still show up.
        ContentProvider provider = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every requested column of a row holds the same path, so whichever column the app
                // reads gets the file path. Selection, arguments and sort order are ignored, so
                // rows come in list order.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String path : media) {
                    cursor.addRow(Collections.nCopies(projection.length, path).toArray());
                }
                return cursor;
            }

            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return scanned;
            }

            // The remaining operations do nothing: there is no type and no inserted Uri, and
            // nothing is deleted or updated.
            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        // Registering under the authority "media", which MediaStore Uris use, sends those queries
        // from the test's resolver to this provider.
        info.authority = "media";
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", provider);
    }

    /**
     * The callback id is always "7", which is the id answer matches. The arguments pass through as
     * a raw JSON string.
     */
    public void call(String plugin, String action, String args) {
        ((MainActivity) webView.getJavascriptInterface("FmBridge")).call(plugin, action, args, "7");
    }

    /**
     * The value of the next answer to a call.
     */
    public Object answer(boolean ok) {
        // Matches scripts shaped like fm.answer("7",true|false,VALUE) and returns VALUE parsed as
        // JSON. For example, fm.answer("7",false,"unknown plugin") gives the String unknown
        // plugin.
        return told("fm.answer(\"7\"," + ok + ",");
    }

    /**
     * The value of the next event of that name.
     */
    public Object result(String event) {
        // quote turns the event name into a JSON string literal, so the prefix becomes
        // fm.result("name", followed by the value.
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
        // Evaluating an empty script replaces the last evaluated one, so the next answer or result
        // cannot match the script just read a second time.
        view.evaluateJavascript("", null);
        try {
            // The prefix is cut off and the last character, the closing parenthesis, is dropped.
            // Wrapping the rest in brackets lets JSONArray parse any JSON value, and get(0)
            // returns it. For fm.answer("7",true,["a","b"]) the text becomes [["a","b"]] and the
            // result is the array ["a","b"].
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
            // Wall-clock time bounds the loop even though the looper is paused. The condition is
            // checked before each task, so a value that is already there returns at once.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                T value = condition.call();
                if (value != null) {
                    return value;
                }
                // When nothing is queued the loop sleeps 10 ms so background threads can post to
                // the main looper. Otherwise it runs exactly one task, so the condition is
                // rechecked between tasks.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    SystemClock.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        // fail throws, so the return below never runs; it exists only because the method must
        // return a value.
        fail("timed out");
        return null;
    }
}
