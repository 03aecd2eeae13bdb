/*
 * Shared fixture and tests for the main screen. setUp installs seven apps with different flags,
 * enabled states and sizes, which the screen sorts into four tabs: installed, system, SD card and
 * disabled. The static helpers start, tab, row and names are imported by the other test classes,
 * so changes to them affect those tests too. start marks the tutorial as shown so the main screen
 * opens directly, and tab switches the view pager and finds the fragment by class, following TABS'
 * order. The tests cover list contents and order, sorting, the storage dialog, ads placed among
 * the rows, and uninstall handled through a result.
 */
package com.zenlerel.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

// A tall screen, so every row of a list is laid out
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {

    /**
     * 1,048,576 bytes; every size below is a multiple of it, so expected texts can be built with
     * Utils.byteToString.
     */
    static final long MB = 1024 * 1024;
    /**
     * Listed in pager order, so tab(main, 3) looks for DisabledAppFragment.
     */
    private static final Class<?>[] TABS = {InstalledAppFragment.class, SystemAppFragment.class,
            SDCardAppsFragment.class, DisabledAppFragment.class};

    @Before
    public void setUp() {
        Device.start();
        // The lowercase label checks that the name sort ignores case: "alpha Notes" comes before
        // "App Manager", while a plain ordering would put the capital A first.
        Device.install("com.example.alpha", "alpha Notes", 0, true, 3 * MB);
        Device.install("com.example.bravo", "Bravo Maps", 0, true, 9 * MB);
        Device.install("com.example.charlie", "Charlie Chat", 0, true, MB);
        Device.install("com.example.delta", "Delta Mail", 0, true, 6 * MB);
        // FLAG_SYSTEM with enabled set to true sends Settings to the system tab, and
        // FLAG_EXTERNAL_STORAGE below sends Echo Games to the SD card tab.
        Device.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, true, 20 * MB);
        Device.install("com.example.echo", "Echo Games", ApplicationInfo.FLAG_EXTERNAL_STORAGE, true, 40 * MB);
        // A disabled app goes to the disabled tab even though it is a system app.
        Device.install("com.android.browser", "Old Browser", ApplicationInfo.FLAG_SYSTEM, false, 2 * MB);
    }

    static MainActivity start() {
        SessionManager.getInstance(Device.context()).setTutorialShown(true);
        // setup runs the activity through create, start and resume, and idling afterwards lets the
        // posted list loading finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        return main;
    }

    /**
     * Opens the tab and returns its list.
     */
    static RecyclerView tab(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(position);
        // Idling lets the pager create the fragment for the new position before it is looked up.
        Device.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == TABS[position]) {
                return (RecyclerView) fragment.getView().findViewById(R.id.app_list);
            }
        }
        // Reached when the fragment for that position was never created.
        throw new AssertionError("no tab " + position);
    }

    /**
     * Gives null when the holder at that position is not laid out, which the tall screen guards
     * against.
     */
    static AppViewHolder row(RecyclerView list, int position) {
        return (AppViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Walks every adapter position, skipping ad rows, and matches by the title shown.
     */
    static AppViewHolder row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof AppViewHolder && ((AppViewHolder) holder).appTitleTextView.getText().toString().equals(name)) {
                return (AppViewHolder) holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static List<String> names(ArrayList<AppDetails> apps) {
        List<String> names = new ArrayList<>();
        for (AppDetails app : apps) {
            names.add(app.appName);
        }
        return names;
    }

    static String emptyText(RecyclerView list) {
        // The empty message is a sibling of the list in the same parent, not a child of the list.
        TextView empty = (TextView) ((View) list.getParent()).findViewById(R.id.empty_text_view);
        // Null means the message is hidden, so tests can assert that a list is not empty.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    @Test
    public void listsEachAppOnceByKindWithSizesAndAds() {
        MainActivity main = start();
        // App Manager is this app itself, listed with the others.
        assertEquals(List.of("alpha Notes", "App Manager", "Bravo Maps", "Charlie Chat", "Delta Mail"), names(main.getInstalledApps()));
        assertEquals(List.of("Settings"), names(main.getSystemApps()));
        assertEquals(List.of("Echo Games"), names(main.getSDCardApps()));
        assertEquals(List.of("Old Browser"), names(main.getDisabledApps()));

        RecyclerView installed = tab(main, 0);
        assertEquals("alpha Notes", row(installed, 0).appTitleTextView.getText().toString());
        assertEquals(Utils.byteToString(main, 3 * MB), row(installed, 0).intStorageTextView.getText().toString());
        // Device.install gives external storage half the size: 3 MB / 2 = 1.5 MB.
        assertEquals(Utils.byteToString(main, 3 * MB / 2), row(installed, 0).extStorageTextView.getText().toString());
        // Five apps place one ad, at position 2, between them.
        assertEquals(1, main.getInstalledAds().size());
        assertTrue(installed.findViewHolderForAdapterPosition(2) instanceof AdViewHolder);
        // Five apps plus one ad make six rows.
        assertEquals(6, installed.getAdapter().getItemCount());
        // The system tab has a single app, and no ad is placed for it.
        assertEquals(0, main.getSystemAds().size());
        // An ad the apps don't reach gets no row; a row bound to another ad shows that one alone.
        AdViewHolder ad = (AdViewHolder) installed.findViewHolderForAdapterPosition(2);
        // Inserting a second ad at the front does not add a row: the count stays at six.
        main.getInstalledAds().add(0, new NativeExpressAdView(main));
        assertEquals(6, installed.getAdapter().getItemCount());
        ((AppAdapter) installed.getAdapter()).onBindViewHolder(ad, 2);
        assertEquals(1, ad.container.getChildCount());

        RecyclerView disabled = tab(main, 3);
        assertEquals("Old Browser", row(disabled, 0).appTitleTextView.getText().toString());
        // The disabled tab has a row, so its empty message stays hidden.
        assertEquals(null, emptyText(disabled));
    }

    @Test
    public void sortsBySizeAndByName() {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_size));
        // Sorted by size, largest first: 9, 6, 3 and 1 MB, then App Manager, whose stats from
        // Device.start are all zero.
        assertEquals(List.of("Bravo Maps", "Delta Mail", "alpha Notes", "Charlie Chat", "App Manager"), names(main.getInstalledApps()));
        // The list on screen follows the new order.
        assertEquals("Bravo Maps", row(tab(main, 0), 0).appTitleTextView.getText().toString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_name));
        assertEquals(List.of("alpha Notes", "App Manager", "Bravo Maps", "Charlie Chat", "Delta Mail"), names(main.getInstalledApps()));
    }

    @Test
    public void rowTapShowsTheAppsStorage() {
        MainActivity main = start();
        row(tab(main, 1), 0).itemView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Internal storage is 20 MB and external storage is 20 MB / 2 = 10 MB; the message must
        // show both.
        assertTrue(message.contains(Utils.byteToString(main, 20 * MB)));
        assertTrue(message.contains(Utils.byteToString(main, 10 * MB)));
    }

    @Test
    public void uninstallAsksTheSystemAndTheGoneAppLeavesItsTab() {
        MainActivity main = start();
        RecyclerView sdCard = tab(main, 2);
        // Row 0 of the SD card tab is Echo Games; its manage button opens a popup menu, whose
        // uninstall item is clicked through the listener.
        row(sdCard, 0).manageButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_uninstall));

        ShadowActivity.IntentForResult uninstall = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals(Uri.parse("package:com.example.echo"), uninstall.intent.getData());
        // The result comes back with this request code, and the main screen matches it to reload
        // its lists.
        assertEquals(1001, uninstall.requestCode);

        // The package is removed before the result is delivered, so the reload no longer finds it.
        shadowOf(Device.context().getPackageManager()).removePackage("com.example.echo");
        shadowOf(main).receiveResult(uninstall.intent, MainActivity.RESULT_OK, null);
        Device.idle();
        assertTrue(main.getSDCardApps().isEmpty());
        assertEquals(0, sdCard.getAdapter().getItemCount());
        // With its only app gone, the SD card tab shows its own empty message.
        assertEquals(main.getString(R.string.no_sd_card_apps), emptyText(sdCard));
        // Still installed: stays
        assertEquals(5, main.getInstalledApps().size());
    }
}
