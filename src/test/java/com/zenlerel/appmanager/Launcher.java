package com.zenlerel.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher would, under Robolectric, and prints what the screen it
 * ends on shows. Not a test: README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws ClassNotFoundException {
        Device.start();
        Intent intent = Device.context().getPackageManager()
                .getLaunchIntentForPackage(Device.context().getPackageName());

        Activity activity = null;
        // Follows each screen that closes itself to the one it opened.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Device.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
