/*
 * Delivers push messages to the user and to the app. sendBroadcast and getIntent build broadcasts
 * under one action, marked by fromNotify. notification posts its work to the main thread. There it
 * either posts a system notification with a custom layout or, when notifications are disabled,
 * shows the same layout as a temporary overlay window, and then it vibrates. A counter kept in the
 * "index" SharedPreferences file gives every shown message a new id, used both as the notification
 * id and as the PendingIntent request code.
 */
package com.garvalio.fm.plugins.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationManagerCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Notification {

    /**
     * One action string, the class's fully qualified name, is shared by every broadcast built
     * here; receivers tell them apart by the "fromNotify" extra.
     */
    public static final String PUSH_ACTION = Notification.class.getName();

    /**
     * Bound to the main looper so window and notification calls run on the UI thread, whichever
     * thread the push callback arrives on.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 发送广播
     */
    public static void sendBroadcast(Context context, String key, String value) {
        // fromNotify is false here, marking a plain key/value event such as a client id or message
        // text rather than a notification tap.
        Intent intent = new Intent(PUSH_ACTION); //动作
        intent.putExtra("key", key); //传递的数据
        intent.putExtra("value", value);
        intent.putExtra("fromNotify", false);
        // Restricting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent); //发送广播
    }

    /**
     *
     * @param context 上下文
     * @param title 通知标题
     * @param description 通知描述
     * @param data 通知参数(JSON)
     * @param icon 通知图标
     * @param msgid 推送ID(用于消息统计)
     */
    public static void notification(@NonNull final Context context,
                                    @NonNull final String title,
                                    @NonNull final String description,
                                    @Nullable final String data,
                                    @Nullable Bitmap icon,
                                    @NonNull final String msgid) {
        Bitmap bitmap;
        // Without an icon, the app's launcher icon is decoded on the calling thread, before
        // posting.
        if (icon == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), getPackageIcon(context));
        } else {
            bitmap = icon;
        }
        final Bitmap finalBitmap = bitmap;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When PushApi.bstart is true the whole message is skipped, with no notification,
                // overlay or vibration, though the bitmap has already been decoded.
                if (PushApi.bstart) {
                    return;
                }
                NotificationManagerCompat compat = NotificationManagerCompat.from(context);
                // Taken before the branch, so the overlay path also consumes an id; the first
                // message after a reset gets 1.
                final int index = getIndex(context);
                if (compat.areNotificationsEnabled()) {
                    android.app.Notification notification = getNotification(context, title, description, data, finalBitmap, index, msgid);
                    compat.notify(index, notification);
                } else {
                    // With notifications blocked, the message is shown as an overlay window
                    // instead of being dropped.
                    customNotification(index);
                }
                vibrate(context);
            }
            private void customNotification(final int index) {
                View view = LayoutInflater.from(context).inflate(R.layout.layout_fm_push_notification, null, false);

                ImageView iconView = view.findViewById(R.id.fm_push_icon);
                iconView.setImageBitmap(finalBitmap);
                TextView titleText = view.findViewById(R.id.fm_push_title);
                titleText.setText(title);
                TextView timeText = view.findViewById(R.id.fm_push_time);
                // Times print as 24-hour hours and minutes, e.g. "09:05".
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
                String time = timeFormat.format(new Date(System.currentTimeMillis()));
                timeText.setText(time);
                TextView descriptionText = view.findViewById(R.id.fm_push_content);
                descriptionText.setText(description);
                TextView dataText = view.findViewById(R.id.fm_push_data);
                // A null data leaves the data view with whatever the layout defines.
                if (data != null) {
                    dataText.setText(data);
                }

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.TOP;
                params.format = PixelFormat.TRANSLUCENT;
                // Not-touch-modal lets touches outside the banner reach the windows behind it.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // The window type depends on the API level: TYPE_PHONE below KitKat, and
                // TYPE_TOAST with a translucent status bar from KitKat, which is replaced again on
                // Android 8 below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // From Android 8 an app's overlay window takes the application overlay type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                params.windowAnimations = R.style.style_fm_push_notification;

                final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(view, params);
                // Auto-dismiss after 5000 ms; the parent check skips removal when a touch has
                // already taken the view down.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getParent() != null) {
                            windowManager.removeViewImmediate(view);
                        }
                    }
                }, 5000);
                view.setOnTouchListener(new View.OnTouchListener() {
                    float sx;
                    float sy;

                    // One density-independent pixel converted to pixels, e.g. 3 px on a
                    // 3.0-density screen; a movement shorter than this between down and up counts
                    // as a tap.
                    float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Computed before ACTION_DOWN updates sx and sy, so dx and dy are only
                        // meaningful on UP.
                        float dx = event.getX() - sx;
                        float dy = event.getY() - sy;
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN: {
                                sx = event.getX();
                                sy = event.getY();
                                break;
                            }
                            // Lifting the finger dismisses the overlay. A lift within 1dp of the
                            // down point counts as a tap and broadcasts the getIntent payload to
                            // this package.
                            case MotionEvent.ACTION_UP: {
                                if (view.getParent() != null) {
                                    windowManager.removeViewImmediate(view);
                                }
                                if (Math.sqrt(dx * dx + dy * dy) < distance) {
                                    context.sendBroadcast(getIntent(title, description, data, index).setPackage(context.getPackageName()));
                                }
                                break;
                            }
                        }
                        // Consuming every event, DOWN included, is what makes the matching UP
                        // arrive here.
                        return true;
                    }
                });
            }
        });
    }

    private static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern: wait 0 ms, vibrate 350 ms, pause 300 ms, vibrate 350 ms; -1 plays it once
        // without repeating.
        vibrator.vibrate(new long[]{0 , 350, 300, 350}, -1);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private static android.app.Notification getNotification(
            Context context,
            String title,
            String description,
            String data,
            Bitmap icon,
            int index,
            String msgid) {
        android.app.Notification notification;

        // From Android 8 the notification is built against a high-importance channel, created on
        // each call under a fixed id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "channel_id";
            String CHANNEL_ONE_NAME = "channel_name";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Only the channel is set through the builder; all other fields are assigned directly
            // on the built object below.
            notification = new android.app.Notification.Builder(context, CHANNEL_ONE_ID).build();
        } else {
            notification = new android.app.Notification();
        }

        RemoteViews head = new RemoteViews(context.getPackageName(), R.layout.layout_fm_push_notification);
        head.setImageViewBitmap(R.id.fm_push_icon, icon);
        head.setTextViewText(R.id.fm_push_title, title);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String time = timeFormat.format(new Date(System.currentTimeMillis()));
        head.setTextViewText(R.id.fm_push_time, time);
        head.setTextViewText(R.id.fm_push_content, description);
        head.setTextViewText(R.id.fm_push_data, data);
        // The same layout as the overlay becomes the collapsed content view, filled through
        // RemoteViews since it renders in another process.
        notification.contentView = head;

        Intent intent = new Intent(context, NotificationClickReceiver.class);
        intent.putExtra("data", data);
        intent.putExtra("msgid",msgid);
        // The index as request code keeps each message's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's data and msgid; a tap
        // broadcasts them to NotificationClickReceiver.
        notification.contentIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default sound,
        // vibration and lights on top of the explicit vibrate call.
        notification.flags = android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = android.app.Notification.DEFAULT_ALL;

        notification.tickerText = description;

        // The small status-bar icon is the app icon, which is 0 when the package lookup fails.
        notification.icon = getPackageIcon(context);

        return notification;
    }

    /**
     * Builds the tap broadcast used by the overlay: it carries the shown fields and the index with
     * fromNotify true, and callers must set the package themselves.
     */
    static Intent getIntent(String title, String description, String data, int index) {
        Intent intent = new Intent(PUSH_ACTION);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("data", data);
        intent.putExtra("index", index);
        intent.putExtra("fromNotify", true);
        return intent;
    }

    /**
     * Builds an intent that brings the app's launcher activity to the front in a new task,
     * carrying the message data and msgid.
     */
    static Intent getStartIntent(Context context, String data,String msgid) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("data", data);
        intent.putExtra("msgid", msgid);
        return intent;
    }

    /**
     * Setting the counter to 0 makes the next getIndex return 1.
     */
    static void resetIndex(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("index",Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("index", 0).apply();
    }

    private static int getIndex(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("index",Context.MODE_PRIVATE);
        int index = sharedPreferences.getInt("index", 0);
        // Pre-increment stores and returns the new value, e.g. a stored 4 returns 5 and stores 5;
        // apply writes to disk later, but the in-memory value updates at once.
        sharedPreferences.edit().putInt("index", ++index).apply();
        return index;
    }

    /**
     * Reads the application's icon resource id; a NameNotFoundException is printed and 0 returned.
     */
    private static int getPackageIcon(Context context){
        int icon = 0;
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            icon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }
}
