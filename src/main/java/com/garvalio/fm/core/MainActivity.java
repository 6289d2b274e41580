/*
 * Hosts the page in a WebView and routes its calls to plugins. onCreate builds the plugins while
 * ActivityEvent.registry points at events, so their lifecycle listeners land in that list, and
 * then exposes this Activity to the page as FmBridge. A page call moves to the UI thread, finds
 * the plugin by name and a method by action name through reflection, and answers through a
 * PluginResponse tied to the call's id. Activity and permission results go first to the one-shot
 * receiver filed under their request code.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garvalio.fm.plugins.photo.PhotoApi;
import com.garvalio.fm.plugins.push.PushApi;
import com.garvalio.fm.plugins.video.VideoApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher: creates the plugins, shows the page and joins the two. The page calls
 * FmBridge.call(plugin, action, argsJson, id) and hears fm.answer(id, ok, value) and
 * fm.result(event, value).
 */
public class MainActivity extends Activity {

    /**
     * Lifecycle listeners in construction order; onCreate fills it and never clears it.
     */
    final List<ActivityEvent> events = new ArrayList<>();
    /**
     * One-shot receivers keyed by request code, filed by PluginBase; a second receiver with the
     * same code replaces the first.
     */
    final Map<Integer, ActivityEvent.ActivityReceiver> activityReceivers = new HashMap<>();
    final Map<Integer, Permission.PermissionReceiver> permissionReceivers = new HashMap<>();
    /**
     * Keyed by name(); a later plugin with the same name replaces an earlier one.
     */
    private final Map<String, PluginBase> plugins = new HashMap<>();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the window in which the ActivityEvent constructors add themselves to events; it
        // closes again once the plugins are built.
        ActivityEvent.registry = events;
        for (PluginBase plugin : new PluginBase[]{new PhotoApi(), new PushApi(), new VideoApi()}) {
            // context is set only after the constructor returns, so a plugin's constructor sees it
            // as null.
            plugin.context = this;
            plugins.put(plugin.name(), plugin);
        }
        ActivityEvent.registry = null;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes call to the page's JavaScript under the name FmBridge.
        webView.addJavascriptInterface(this, "FmBridge");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        // Runs after the page load has started, in the order the plugins registered their events.
        for (ActivityEvent event : events) {
            event.onCreate();
        }
    }

    /**
     * The page's call: runs that action of that plugin on the UI thread.
     */
    @JavascriptInterface
    public void call(final String plugin, final String action, final String args, final String id) {
        // JavaScript interface calls arrive off the UI thread, so the plugin action is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invoke(plugins.get(plugin), action, args, new PluginResponse(MainActivity.this, id));
            }
        });
    }

    /**
     * Answers "unknown plugin", "unknown action" or the thrown message through the response, so
     * the page always gets an answer when a call fails.
     */
    private void invoke(PluginBase plugin, String action, String args, PluginResponse response) {
        if (plugin == null) {
            response.onError("unknown plugin");
            return;
        }
        try {
            // Bad JSON in args throws here and is answered with the parser's message.
            PluginRequest request = new PluginRequest(new JSONObject(args));
            // Only methods declared by the plugin's own class are searched. Java gives them in no
            // set order, so with overloads of one name the first match found wins.
            for (Method method : plugin.getClass().getDeclaredMethods()) {
                List<Object> values = new ArrayList<>();
                // Collects a value only for PluginRequest and PluginResponse parameters. For
                // example, take(PluginRequest, PluginResponse) collects two values for two
                // parameters, while f(String) collects none for one parameter and is skipped.
                for (Class<?> type : method.getParameterTypes()) {
                    if (type == PluginRequest.class) {
                        values.add(request);
                    } else if (type == PluginResponse.class) {
                        values.add(response);
                    }
                }
                // The count check accepts a method only when every one of its parameters could be
                // filled.
                if (method.getName().equals(action) && values.size() == method.getParameterCount()) {
                    method.setAccessible(true);
                    Object value = method.invoke(plugin, values.toArray());
                    // A non-null return is answered as a quoted string; a void or null return
                    // leaves the method to answer through its response.
                    if (value != null) {
                        response.onSuccess(value.toString());
                    }
                    return;
                }
            }
            response.onError("unknown action");
        } catch (InvocationTargetException ex) {
            // Unwraps the exception thrown inside the action, so the page sees the action's own
            // message rather than the reflection wrapper's.
            response.onError(String.valueOf(ex.getCause().getMessage()));
        } catch (Exception ex) {
            response.onError(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Runs the script in the page on the UI thread; PluginResponse and PluginBase.onResult call it
     * from any thread.
     */
    void evaluate(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityEvent event : events) {
            event.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityEvent event : events) {
            event.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ActivityEvent event : events) {
            event.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityEvent event : events) {
            event.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removing the receiver makes it one-shot: a second result with the same code finds
        // nothing.
        ActivityEvent.ActivityReceiver receiver = activityReceivers.remove(requestCode);
        if (receiver != null) {
            receiver.onActivityResult(requestCode, resultCode, data);
        }
        for (ActivityEvent event : events) {
            event.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Permission.PermissionReceiver receiver = permissionReceivers.remove(requestCode);
        if (receiver != null) {
            // Starts as false for an empty result, which Android gives when the request is
            // cancelled. For example, [GRANTED, DENIED] gives false, and [GRANTED] gives true.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            receiver.onRequestPermissionsResult(granted);
        }
    }
}
