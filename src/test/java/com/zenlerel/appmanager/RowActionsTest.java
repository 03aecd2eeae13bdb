/*
 * Robolectric tests for the actions on a row of MainActivity's app lists: share, clear data,
 * manage, move, shortcut and the overflow menu. Each test checks what an action sends out:
 * activities, services, broadcasts, toasts, dialogs and overlay windows. setUp installs the same
 * fake packages through Device before every test. A test then starts the activity with the shared
 * start helper, looks up a row by its label on one of the tabs, and clicks a button. popupOf and
 * choose open a row's popup menu and fire one of its items through the Robolectric shadow.
 */
package com.zenlerel.appmanager;

import static com.zenlerel.appmanager.MainActivityTest.MB;
import static com.zenlerel.appmanager.MainActivityTest.row;
import static com.zenlerel.appmanager.MainActivityTest.start;
import static com.zenlerel.appmanager.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The 2000dp-high screen gives the lists room to lay out all the installed rows at once, so every
 * row can be looked up by its label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RowActionsTest {

    /**
     * Notes and Empty get this flag; Locked is installed without it, so its clear button toasts
     * can_not_clear even though it holds data.
     */
    private static final int CLEARABLE = ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA;

    @Before
    public void setUp() {
        Device.start();
        // The fourth argument is the enabled state, judging by Old Browser: installed with false,
        // it shows up on tab 3 and gets the enable message.
        PackageInfo notes = Device.install("com.example.notes", "Notes", CLEARABLE, true, 4 * MB);
        Device.makeLaunchable("com.example.notes");
        // Three of these names get a PermissionInfo below. com.example.UNKNOWN gets none, so the
        // permissions dialog lists it by its raw name under Other.
        notes.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.CAMERA",
                "android.permission.BIND_JOB", "com.example.UNKNOWN"};
        // The package is installed again after the array is set, so the shadow package manager
        // carries the requested permissions.
        shadowOf(Device.context().getPackageManager()).installPackage(notes);
        // The 2 MB of data makes Notes clearable. Empty has no data size set, which is why it
        // toasts no_data instead.
        Device.stats("com.example.notes").dataSize = 2 * MB;
        permission("android.permission.INTERNET", "full network access", PermissionInfo.PROTECTION_NORMAL);
        permission("android.permission.CAMERA", "take pictures", PermissionInfo.PROTECTION_DANGEROUS);
        permission("android.permission.BIND_JOB", "bind jobs", PermissionInfo.PROTECTION_SIGNATURE);
        Device.install("com.example.empty", "Empty", CLEARABLE, true, MB);
        Device.install("com.example.locked", "Locked", 0, true, MB);
        Device.stats("com.example.locked").dataSize = MB;
        // This is a system app, so it appears on tab 1 and its manage button leads to the disable
        // message.
        Device.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, true, MB);
        Device.install("com.android.browser", "Old Browser", ApplicationInfo.FLAG_SYSTEM, false, MB);
    }

    /**
     * Registers a label and protection level for a permission name; the permissions dialog groups
     * the entries by protection level and shows their labels.
     */
    private static void permission(String name, String label, int protectionLevel) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.nonLocalizedLabel = label;
        info.protectionLevel = protectionLevel;
        shadowOf(Device.context().getPackageManager()).addPermissionInfo(info);
    }

    /**
     * Relies on the click showing its popup synchronously; otherwise this returns whichever popup
     * was shown before.
     */
    private static PopupMenu popupOf(View button) {
        button.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * The visibility check comes first, so choosing a hidden item fails the test instead of firing
     * its listener directly.
     */
    private static void choose(PopupMenu popup, int id) {
        assertTrue(popup.getMenu().findItem(id).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void shareOpensAChooserForTheApk() {
        MainActivity main = start();
        row(tab(main, 0), "Notes").shareButton.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file://" + Device.apk("com.example.notes").getPath()), apk);
        assertEquals(main.getString(R.string.install_share_text, "com.example.notes.apk", "Notes"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appInfoActionsAskForOverlayPermissionThenDrawTheMessage() {
        // With overlays refused, the clear button must first ask for the permission before any
        // message can be drawn over the settings page.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = start();
        row(tab(main, 0), "Notes").clearButton.performClick();
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.intent.getAction());
        assertEquals(1005, permission.requestCode);
        // Back without the permission: the details page, with the message as a toast
        shadowOf(main).receiveResult(permission.intent, MainActivity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), details.intent.getData());
        assertEquals(1002, details.requestCode);
        assertEquals(main.getString(R.string.clear_data_message, "Notes"), ShadowToast.getTextOfLatestToast());

        // With the permission granted, manage opens the details page and also starts an overlay
        // service. Robolectric records that service on the application's shadow.
        ShadowSettings.setCanDrawOverlays(true);
        row(tab(main, 1), "Settings").manageButton.performClick();
        assertEquals(1002, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Intent overlay = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(main.getString(R.string.disable_title, "Settings"), overlay.getStringExtra("title"));
        // Tab 3 lists disabled apps, so here the overlay carries the enable message instead of the
        // disable one.
        row(tab(main, 3), "Old Browser").manageButton.performClick();
        shadowOf(main).getNextStartedActivityForResult();
        assertEquals(main.getString(R.string.enable_message, "Old Browser"),
                shadowOf(main.getApplication()).getNextStartedService().getStringExtra("message"));

        // The shadow window manager records the views that OverlayService adds, so the test can
        // find the overlay and check that it is removed.
        ShadowWindowManagerImpl windowManager = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        // The service is built by hand from the captured intent, because Robolectric only records
        // service starts; it does not run them.
        Robolectric.buildService(OverlayService.class, overlay).create().startCommand(0, 1);
        List<View> views = windowManager.getViews();
        // The most recently added window view is taken as the overlay just shown.
        View shown = views.get(views.size() - 1);
        assertTrue(Device.texts(shown).contains(overlay.getStringExtra("message")));
        // A touch anywhere on the overlay, here at (1, 1), must remove it from the window manager.
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(windowManager.getViews().contains(shown));

        // Started twice: the second overlay replaces the first
        Robolectric.buildService(OverlayService.class, overlay).create().startCommand(0, 2).startCommand(0, 3);
        assertEquals(views.size(), windowManager.getViews().size());
        shown = windowManager.getViews().get(views.size() - 1);
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(windowManager.getViews().contains(shown));
    }

    @Test
    public void cleanAndMoveButtonsToastWhatCantBeDone() {
        // With an SD card present, the move button moves apps. Without one, as in
        // shortcutIsBroadcastForLaunchableApps, the same button makes a home screen shortcut.
        Device.insertSdCard();
        PackageInfo movable = Device.install("com.example.movable", "Movable", 0, true, MB);
        // INSTALL_LOCATION_AUTO makes Movable movable to the SD card. Notes keeps its default
        // install location, so it toasts can_not_move.
        movable.installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
        shadowOf(Device.context().getPackageManager()).installPackage(movable);
        // FLAG_EXTERNAL_STORAGE puts Echo on the SD card tab (tab 2), where move offers a move
        // back to the phone.
        Device.install("com.example.echo", "Echo", ApplicationInfo.FLAG_EXTERNAL_STORAGE, true, MB);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = start();

        row(tab(main, 0), "Empty").clearButton.performClick();
        assertEquals(main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        row(tab(main, 0), "Locked").clearButton.performClick();
        assertEquals(main.getString(R.string.can_not_clear, "Locked"), ShadowToast.getTextOfLatestToast());
        row(tab(main, 0), "Notes").moveButton.performClick();
        assertEquals(main.getString(R.string.can_not_move, "Notes"), ShadowToast.getTextOfLatestToast());
        // Refused actions only toast; they start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        row(tab(main, 0), "Movable").moveButton.performClick();
        assertEquals(main.getString(R.string.move_to_sd_title, "Movable"),
                shadowOf(main.getApplication()).getNextStartedService().getStringExtra("title"));
        row(tab(main, 2), "Echo").moveButton.performClick();
        assertEquals(main.getString(R.string.move_to_phone_title, "Echo"),
                shadowOf(main.getApplication()).getNextStartedService().getStringExtra("title"));
    }

    @Test
    public void shortcutIsBroadcastForLaunchableApps() {
        MainActivity main = start();
        // No SD card is inserted in this test, so the move button on a launchable app broadcasts
        // an install-shortcut intent.
        row(tab(main, 0), "Notes").moveButton.performClick();
        List<Intent> broadcasts = shadowOf(main.getApplication()).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Notes", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut carries the app icon as a Bitmap and, as its intent, the launch component
        // that makeLaunchable gave Notes.
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.notes.Main", launch.getComponent().getClassName());

        // Empty was never made launchable, so it has no launch intent. The test expects a
        // shortcut_failed toast and no new broadcast, so the broadcast count stays the same.
        row(tab(main, 0), "Empty").moveButton.performClick();
        assertEquals(main.getString(R.string.shortcut_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(broadcasts.size(), shadowOf(main.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void moreMenuOpensTheAppItsPermissionsAndItsUpdate() {
        MainActivity main = start();
        choose(popupOf(row(tab(main, 0), "Notes").moreButton), R.id.action_open);
        assertEquals("com.example.notes.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The open item is hidden for apps that have no launch activity.
        assertFalse(popupOf(row(tab(main, 0), "Empty").moreButton).getMenu().findItem(R.id.action_open).isVisible());

        choose(popupOf(row(tab(main, 0), "Notes").moreButton), R.id.action_permissions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permissions_title, "Notes"), shadowOf(dialog).getTitle().toString());
        // The sections come in the order Dangerous, Normal, Signature, Other. Each entry shows its
        // registered label, and a permission with no PermissionInfo shows its raw name.
        assertEquals("Dangerous\n\n• take pictures\n\nNormal\n\n• full network access\n\n"
                + "Signature\n\n• bind jobs\n\nOther\n\n• com.example.UNKNOWN",
                shadowOf(dialog).getMessage().toString().trim());

        // By default Robolectric records the market intent even though nothing handles it, so the
        // first update goes to the store URI.
        choose(popupOf(row(tab(main, 0), "Notes").moreButton), R.id.action_update);
        assertEquals(Uri.parse("market://details?id=com.example.notes"), shadowOf(main).getNextStartedActivity().getData());
        // No store on the phone: the web page
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.notes"));
        ComponentName browser = new ComponentName("com.example.web", "com.example.web.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // A browser that handles http VIEW intents in the DEFAULT category is registered so that
        // the web fallback can resolve.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, filter);
        choose(popupOf(row(tab(main, 0), "Notes").moreButton), R.id.action_update);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
