/*
 * Drives the fm.push plugin through the page, and through the broadcasts and service starts a push
 * SDK would send. While the Activity is resumed, messages reach the page as
 * frontDeskReceiveMessage results. After a pause they become notifications, or an overlay window
 * when notifications are off. The manufacturer set through ShadowBuild decides which SDK starts
 * and what getDeviceType answers. The notifications helper pumps the main looper until exactly the
 * wanted number of notifications exist, because building them can wait on an icon load.
 */
package com.garvalio.fm.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garvalio.fm.Page;
import com.garvalio.fm.plugins.push.alive.DeskService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * fm.push from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    /**
     * The count must match exactly: if the count is already past the target, the wait never
     * returns and fails after 5 s.
     */
    private List<android.app.Notification> notifications(final int count) {
        return Page.until(new Callable<List<android.app.Notification>>() {
            @Override
            public List<android.app.Notification> call() {
                List<android.app.Notification> all = shadowOf(notificationManager).getAllNotifications();
                return all.size() == count ? all : null;
            }
        });
    }

    private void startGetui(Intent intent) {
        // Builds IntentService from the given intent and delivers one start command with start id
        // 1. This is how the tests hand in what the SDK would deliver, without a real push
        // connection.
        Robolectric.buildService(IntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void eachMakerStartsItsSdkAndHandsItsClientIdToThePage() {
        // Each pair is a manufacturer and the device type it should answer; "robolectric" is
        // Robolectric's own default maker and gets the default type.
        String[][] makers = {{"robolectric", "getui"}, {"HUAWEI", "huawei"}, {"Xiaomi", "xiaomi"}};
        for (String[] maker : makers) {
            ShadowBuild.setManufacturer(maker[0]);
            Page page = new Page();
            if (maker[1].equals("getui")) {
                // Only the default type starts a service, and running that start is what lets a
                // client id reach the page.
                startGetui(shadowOf(app).getNextStartedService());
            }
            // The client id first arrives as a frontDeskReceiveMessage result, and getClientId
            // must then answer the same value.
            Object clientId = page.result("frontDeskReceiveMessage");
            page.call("fm.push", "getClientId", "{}");
            assertEquals(clientId, page.answer(true));
            page.call("fm.push", "getDeviceType", "{}");
            assertEquals(maker[1], page.answer(true));
            // Each Page is torn down before the next maker, so its Activity does not live on into
            // the next round.
            page.controller.pause().stop().destroy();
        }
        // The one service start was used inside the loop, so this shows the two other makers
        // started none.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendMessageNotifiesOnlyBehindWithEachKindOfIcon() throws Exception {
        Page page = new Page();
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\"}");
        // While resumed, sendMessage makes no notification; idle runs any posted work first so
        // that the zero is final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // After pause the Activity counts as behind, so messages now notify.
        page.controller.pause();
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\",\"data\":\"{}\"}");
        android.app.Notification notification = notifications(1).get(0);
        assertEquals("b", notification.tickerText);
        // The notification uses the plugin's own layout, and the device vibrates.
        assertEquals(R.layout.layout_fm_push_notification, notification.contentView.getLayoutId());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        File icon = new File(app.getFilesDir(), "icon.png");
        try (OutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permissions are granted before the icon is given as a file path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\",\"icon\":\"" + icon + "\"}");
        // Only the count is checked: the file-path icon still produces a second notification.
        notifications(2);

        // A local HTTP server on a system-chosen loopback port serves the same PNG, so an http
        // icon is fetched without any outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, icon.length());
            exchange.getResponseBody().write(java.nio.file.Files.readAllBytes(icon.toPath()));
            exchange.close();
        });
        server.start();
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\",\"icon\":\"http://localhost:"
                + server.getAddress().getPort() + "/icon.png\"}");
        notifications(3);
        // stop(0) closes the server at once, since the third notification already exists.
        server.stop(0);
    }

    @Test
    public void passThroughMessagesReachThePageInFrontAndNotifyBehind() {
        Page page = new Page();
        // One JSON body serves all three channels: "text" is what reaches the page, and
        // "description" is what a notification shows.
        String message = "{\"description\":\"d\",\"text\":\"hi\"}";
        // Each channel has its own shape. One broadcast carries the JSON as a content string with
        // a messageId, the other as UTF-8 bytes in msg_data, and the service start as bytes in
        // payload.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", message).putExtra("messageId", "m1"));
        assertEquals("hi", page.result("frontDeskReceiveMessage"));
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("msg_data", message.getBytes(StandardCharsets.UTF_8)));
        assertEquals("hi", page.result("frontDeskReceiveMessage"));
        startGetui(new Intent().putExtra("payload", message.getBytes(StandardCharsets.UTF_8)).putExtra("messageid", "g1"));
        assertEquals("hi", page.result("frontDeskReceiveMessage"));
        // In front, none of the three channels made a notification.
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // Behind, a message without "text" still notifies.
        page.controller.pause();
        // With no text and the Activity behind, the description becomes the ticker text.
        startGetui(new Intent().putExtra("payload", "{\"title\":\"t\",\"description\":\"d\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("d", notifications(1).get(0).tickerText);
    }

    @Test
    public void tappingTheNotificationRelaunchesWithItsMsgidOnce() throws Exception {
        Page page = new Page();
        page.controller.pause();
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\",\"data\":\"{\\\"a\\\":1}\"}");
        // Sending the contentIntent acts like a tap; idling then lets the plugin relaunch the
        // launcher Activity.
        notifications(1).get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(page.activity.getComponentName(), relaunch.getComponent());
        // The relaunch carries the message's data string unchanged, plus a generated msgid that
        // starts with msgid_.
        assertEquals("{\"a\":1}", relaunch.getStringExtra("data"));
        String msgid = relaunch.getStringExtra("msgid");
        assertTrue(msgid.startsWith("msgid_"));

        page.controller.resume();
        // getStartMsg answers the msgid once and then an empty string, so reading it uses it up;
        // setStartMsg answers with the msg it was given.
        page.call("fm.push", "getStartMsg", "{}");
        assertEquals(msgid, page.answer(true));
        page.call("fm.push", "getStartMsg", "{}");
        assertEquals("", page.answer(true));
        page.call("fm.push", "setStartMsg", "{\"msg\":\"m\"}");
        assertEquals("m", page.answer(true));
    }

    @Test
    public void withNotificationsDisabledTheOverlayShowsAndItsTapCancels() {
        // With notifications off, a message sent while behind is shown as a window added through
        // the WindowManager instead.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        Page page = new Page();
        page.controller.pause();
        page.call("fm.push", "sendMessage", "{\"title\":\"t\",\"body\":\"b\"}");
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = null;
        // The overlay is the window manager view that holds the push title view; if several match,
        // the last one wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(page.activity.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.fm_push_title) != null) {
                overlay = view;
            }
        }
        // The shared preference "index" is 1 while this overlay is up and goes back to 0 once the
        // tap removes it.
        assertEquals(1, app.getSharedPreferences("index", Context.MODE_PRIVATE).getInt("index", 0));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

        // A tap: down and up at one point.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Down and up at the same point with no time between them count as a tap rather than a
        // drag.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tap removes the overlay from its window and, as the last assert shows, does not post
        // a notification either.
        assertNull(overlay.getParent());
        assertEquals(0, app.getSharedPreferences("index", Context.MODE_PRIVATE).getInt("index", 0));
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void accountCallsAnswerAsTheSdkDoes() {
        Page page = new Page();
        page.call("fm.push", "bindAlias", "{\"alias\":\"a\"}");
        // Alias calls answer a JSON object with an empty sequence and error. setTags answers the
        // string true, setPushEnable an object whose enable is a string, and getDeviceToken an
        // empty string.
        assertEquals("{\"sequence\":\"\",\"action\":\"bindAlias\",\"result\":true,\"error\":\"\"}",
                page.answer(true).toString());
        page.call("fm.push", "unbindAlias", "{\"alias\":\"a\"}");
        assertEquals("{\"sequence\":\"\",\"action\":\"unbindAlias\",\"result\":true,\"error\":\"\"}",
                page.answer(true).toString());
        page.call("fm.push", "setTags", "{\"tags\":[\"x\",\"y\"]}");
        assertEquals("true", page.answer(true));
        page.call("fm.push", "setPushEnable", "{\"enable\":false}");
        assertEquals("{\"enable\":\"false\",\"error\":\"\"}", page.answer(true));
        page.call("fm.push", "getDeviceToken", "{}");
        assertEquals("", page.answer(true));

        // Earlier service starts are cleared so that the next started service is the desk service.
        shadowOf(app).clearStartedServices();
        page.call("fm.push", "startDeskService", "{}");
        assertEquals(DeskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        page.call("fm.push", "stopDeskService", "{}");
        assertEquals(DeskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setBadgerBadgesTheAppIcon() {
        Page page = new Page();
        // A fake launcher that handles the badge broadcast gives the badge code a receiver to
        // find.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        page.call("fm.push", "setBadger", "{\"count\":3}");
        // The badge is the last broadcast sent, and it carries the count under badge_count.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
    }
}
