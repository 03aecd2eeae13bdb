/*
 * Checks that package broadcasts delivered to PackageReceiver update the main screen's lists in
 * place, without restarting it. The covered broadcasts are removal, addition, data cleared with
 * new sizes, and enabled state changes that move an app between the installed and disabled lists.
 * The size sort is chosen first, so each update must also keep that order.
 */
package com.zenlerel.appmanager;

import static com.zenlerel.appmanager.MainActivityTest.MB;
import static com.zenlerel.appmanager.MainActivityTest.names;
import static com.zenlerel.appmanager.MainActivityTest.row;
import static com.zenlerel.appmanager.MainActivityTest.start;
import static com.zenlerel.appmanager.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PackageChangesTest {

    @Before
    public void setUp() {
        Device.start();
        Device.install("com.example.maps", "Maps", 0, true, 2 * MB);
        Device.install("com.example.notes", "Notes", 0, true, 3 * MB);
        // Paint starts disabled, so it begins on the disabled list.
        Device.install("com.example.paint", "Paint", 0, false, MB);
    }

    /**
     * The system's broadcast, to the manifest's receiver: named, as Robolectric's copy of the
     * receiver's filter lacks its data scheme.
     */
    private static void broadcast(String action, String packageName) {
        // The explicit component delivers the broadcast straight to the receiver.
        Device.context().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .setComponent(new ComponentName(Device.context(), PackageReceiver.class)));
        // Idling runs the receiver's work before the lists are checked.
        Device.idle();
    }

    @Test
    public void packageBroadcastsMoveTheLists() {
        MainActivity main = start();
        RecyclerView installed = tab(main, 0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_size));
        // By size: Notes at 3 MB, Maps at 2 MB, then App Manager with zero stats.
        assertEquals(List.of("Notes", "Maps", "App Manager"), names(main.getInstalledApps()));

        // The package manager drops the app first, so the receiver's lookup finds it gone.
        shadowOf(main.getPackageManager()).removePackage("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        assertEquals(List.of("Maps", "App Manager"), names(main.getInstalledApps()));
        // Two apps and no ad row.
        assertEquals(2, installed.getAdapter().getItemCount());

        Device.install("com.example.zip", "Zip", 0, true, 5 * MB);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.zip");
        // At 5 MB, Zip sorts first.
        assertEquals(List.of("Zip", "Maps", "App Manager"), names(main.getInstalledApps()));

        // Adds 8 MB of data to Maps' 2 MB of code; internal size becomes 10 MB, which puts Maps
        // ahead of Zip's 5 MB.
        Device.stats("com.example.maps").dataSize = 8 * MB;
        broadcast(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.example.maps");
        assertEquals(List.of("Maps", "Zip", "App Manager"), names(main.getInstalledApps()));
        assertEquals(Utils.byteToString(main, 10 * MB), row(installed, "Maps").intStorageTextView.getText().toString());

        // The disabled tab is not created yet
        Device.install("com.example.maps", "Maps", 0, false, 2 * MB);
        // Maps is now disabled, so it leaves the installed list and joins the disabled one.
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.maps");
        assertEquals(List.of("Zip", "App Manager"), names(main.getInstalledApps()));
        // The disabled list is updated even though its tab has no view yet.
        assertEquals(List.of("Maps", "Paint"), names(main.getDisabledApps()));
        Device.install("com.example.paint", "Paint", 0, true, MB);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.paint");
        assertEquals(List.of("Maps"), names(main.getDisabledApps()));
        // Paint, now enabled at 1 MB, sorts ahead of App Manager.
        assertEquals(List.of("Zip", "Paint", "App Manager"), names(main.getInstalledApps()));
        // Opening the disabled tab now shows the updated list.
        assertEquals("Maps", row(tab(main, 3), 0).appTitleTextView.getText().toString());
    }
}
