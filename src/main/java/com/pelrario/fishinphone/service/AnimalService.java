/*
 * Runs the prank overlay as a started service. The start action adds a full-screen window that
 * passes touches through and holds a CustomAnimationView, records the running flag and, if
 * enabled, shows a foreground notification. The stop action clears the flag and ends the service.
 * Display height and the size and speed preferences are copied into public static fields when the
 * overlay is added. The window is removed in onDestroy or when the handler receives any message.
 */
package com.pelrario.fishinphone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.pelrario.fishinphone.AnimalPrankNotificationActivity;
import com.pelrario.fishinphone.CustomAnimationView;
import com.pelrario.fishinphone.R;
import com.pelrario.fishinphone.utils.PreferenceStore;

@SuppressLint("NewApi")
public class AnimalService extends Service {
    private WindowManager windowManager;
    private CustomAnimationView animationView;
    private View overlayView;
    private boolean overlayAdded;
    /**
     * These defaults stand until readDisplayMetrics overwrites them when an overlay is added.
     */
    public static int screenHeight = 800;

    public static int spriteSize = 1;
    public static int spriteSpeed = 1;
    public static int frameDelay = 10;
    /**
     * Any message removes the overlay. The finally block clears overlayAdded even if removeView
     * throws, so the next start action adds a fresh window.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (windowManager != null && overlayView != null) {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    overlayAdded = false;
                }
            }

            return true;
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {

        if (animationView != null)
            animationView.resetSprites();

        // Same removal as in the handler, done after the sprites are reset.
        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                overlayAdded = false;
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ServiceActions.startAction.equals(intent.getAction())) {
                // This guard keeps a repeated start action from stacking a second overlay window.
                if (!overlayAdded)
                    addOverlay(getApplicationContext());
                PreferenceStore.setServiceRunning(this, true);

                showForegroundNotification();
            } else if (ServiceActions.stopAction.equals(intent.getAction())) {
                PreferenceStore.setServiceRunning(this, false);
                stopForeground(true);
                stopSelf();
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    private void showForegroundNotification() {

        // With notifications turned off, startForeground is never called and the service runs only
        // as a plain started service.
        if (PreferenceStore.isNotification(this)) {

            Intent notificationIntent = new Intent(this,
                    AnimalPrankNotificationActivity.class);

            notificationIntent.putExtra("com.pelrario.fishinphone.service.action.stopPrank", true);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0 and
            // replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(notificationIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true).setAutoCancel(true).setContentIntent(pendingIntent)
                    .setContentText(getString(R.string.tap_to_stop));

            Notification notification = builder.getNotification();

            startForeground(101, notification);
        }
    }

    /**
     * windowManager must be assigned before readDisplayMetrics, which reads the display through
     * it. That call also sets frameDelay, which must happen before setSpeed below.
     */
    private void addOverlay(Context context) {

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        readDisplayMetrics();

        // FLAG_NOT_TOUCHABLE sends every touch to the windows beneath, FLAG_NOT_FOCUSABLE keeps
        // key input there, and the layout flags let the window extend over the whole screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        overlayView = layoutInflater.inflate(
                R.layout.layout_animation, null);

        animationView = (CustomAnimationView) overlayView.findViewById(R.id.animation_view);

        animationView.setClickable(false);
        animationView.setSpeed(frameDelay);

        // The view's measured size is known only after the first layout pass, so sprite setup
        // waits for it. The listener removes itself so initSprites runs once.
        animationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                animationView.getViewTreeObserver().removeGlobalOnLayoutListener(
                        this);

                int width = animationView.getMeasuredWidth();
                int height = animationView.getMeasuredHeight();

                animationView.initSprites(width, height);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        windowManager.addView(overlayView, layoutParams);
        overlayAdded = true;
    }

    private int notificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.fish_notification_icon : R.mipmap.ic_launcher;

    }

    /**
     * Also caches size and speed in the static fields, from which the frame delay is derived.
     */
    private void readDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        spriteSize = PreferenceStore.getSize(this);
        spriteSpeed = PreferenceStore.getSpeed(this);

        // Speed 2 (fast) gives a 10 ms delay, 1 (medium) 20 ms and 0 (slow) 30 ms.
        frameDelay = spriteSpeed > 1 ? 10 :
                spriteSpeed > 0 ? 20 : 30;
    }
}
