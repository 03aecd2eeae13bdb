/*
 * Shows a full-width overlay window pinned to the top of the screen, with a title and message read
 * from each start request's extras, and slides the content in with an animation. onCreate obtains
 * the WindowManager, and onStartCommand builds and attaches the window. A touch on the window or a
 * back key press removes it and stops the service. floatyView is the shared state: it is non-null
 * while a window is attached and reset to null once removed.
 */
package com.zenlerel.appmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OverlayService extends Service implements View.OnTouchListener {

    private static final String TAG = OverlayService.class.getSimpleName();
    private WindowManager windowManager;
    /**
     * Root of the attached overlay. It is null when nothing is shown, and both addOverlayView and
     * onDestroy check it before removing.
     */
    private View floatyView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        addOverlayView(title, message);
        // START_NOT_STICKY asks the system not to recreate the service after its process is killed
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    private void addOverlayView(String title, String message) {

        // A start while an overlay shows replaces it, so the earlier window does not stay.
        if (floatyView != null) {
            windowManager.removeView(floatyView);
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Set the gravity of the window
        params.gravity = Gravity.TOP | Gravity.START;

        // Set the location of the window
        params.x = 0;
        params.y = 0;

        // The root is a FrameLayout subclass so that it can see key events. On a back key press it
        // removes the overlay and stops the service before passing the event on.
        FrameLayout interceptorLayout = new FrameLayout(this) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                // Only fire on the ACTION_DOWN event of the back key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

                    // Remove the overlay
                    onDestroy();
                    stopSelf();
                    return super.dispatchKeyEvent(event);
                }
                else
                    return super.dispatchKeyEvent(event);
            }
        };

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a non-null root attaches the layout to it and returns that root, so
        // floatyView is interceptorLayout itself.
        floatyView = inflater.inflate(R.layout.layout_empty, interceptorLayout);

        FrameLayout contentFrame = (FrameLayout) floatyView.findViewById(R.id.content);

        // Inflate the layout for the overlay view
        View contentView = inflater.inflate(R.layout.layout_overlay, null);

        TextView titleTextView = (TextView) contentView.findViewById(R.id.title_text_view);
        TextView messageTextView = (TextView) contentView.findViewById(R.id.message_text_view);

        titleTextView.setText(title);
        messageTextView.setText(message);

        // Any touch on the overlay removes it
        floatyView.setOnTouchListener(this);

        // Add overalay view and layout filler
        windowManager.addView(floatyView, params);
        contentFrame.addView(contentView);

        // Initialize and begin animation
        Animation slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slideDownAnimation.setStartOffset(0);
        contentView.startAnimation(slideDownAnimation);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Calling onDestroy directly removes the window at once. stopSelf then leads the system to
        // call onDestroy again, which the null check turns into a no-op. Returning true consumes
        // the touch.
        onDestroy();
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Needed because onDestroy can run twice for one overlay: once called directly on touch or
        // back, and once by the system after stopSelf.
        if (floatyView != null) {
            windowManager.removeView(floatyView);
            floatyView = null;
        }
    }
}
