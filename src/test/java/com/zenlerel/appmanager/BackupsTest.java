/*
 * Checks the backup feature under Robolectric on a tall screen. Backing up an installed app copies
 * its APK into AppManager/Backups on the phone's storage, and the backups screen lists, installs,
 * shares and deletes those files. Each test starts from the two apps installed in setUp, seeds
 * backup files with backup(), opens the main screen and then opens the backups screen, which the
 * main screen starts for a result. confirm() accepts each dialog and runs queued main-thread work,
 * and answer() plays the system's reply to the storage permission request.
 */
package com.zenlerel.appmanager;

import static com.zenlerel.appmanager.MainActivityTest.MB;
import static com.zenlerel.appmanager.MainActivityTest.row;
import static com.zenlerel.appmanager.MainActivityTest.start;
import static com.zenlerel.appmanager.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BackupsTest {

    /**
     * The phone's own backup folder under Robolectric's external storage: backups made from the
     * main screen are expected here, and several tests seed files here directly.
     */
    private final File phoneBackups = new File(Environment.getExternalStorageDirectory(), "AppManager/Backups");

    @Before
    public void setUp() {
        // Registers the package service and this app's stats before any screen reads the package
        // manager.
        Device.start();
        // Both apps have no flags and are enabled, so they land on the installed tab; each is 1
        // MB.
        Device.install("com.example.notes", "Notes", 0, true, MB);
        Device.install("com.example.maps", "Maps", 0, true, MB);
    }

    /**
     * Runs both menu callbacks on a fresh menu, as the activity would before showing it, so the
     * result reflects the backups on disk at the moment of the call rather than a cached menu.
     */
    private static boolean backupsShown(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_backups).isVisible();
    }

    /**
     * After the click, idling the main looper lets work posted by the dialog finish before the
     * caller checks files, toasts or intents.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    /**
     * A backup file whose archive reads as the app with this label.
     */
    private static File backup(File folder, String name, String label) {
        // Creates parent folders too, such as AppManager/Backups on a fresh card; when the folder
        // already exists it does nothing.
        folder.mkdirs();
        File file = new File(folder, name);
        // Device.apk writes a cache file holding only the name's bytes, so the file is not a real
        // APK; the rename moves it into the folder, and the assert stops the test if the move
        // failed.
        assertTrue(Device.apk(name).renameTo(file));
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        // The package manager now answers archive lookups for this path with the given label,
        // which is how the backups screen can show "Games" for "games.apk".
        shadowOf(Device.context().getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file;
    }

    /**
     * The user's answer to the storage permission request, as the system hands it back.
     */
    private static void answer(Activity activity, int result) {
        // Names and results are parallel arrays, so index 0 of each pairs the write storage
        // permission with this answer.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The method is not public, so it is reached by reflection; 1006 must match the request
        // code the activity's permission request was started with, or the activity ignores the
        // answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1006), ClassParameter.from(Intent.class, data));
    }

    /**
     * Fails unless the started intent targets APKActivity, then builds that activity from the very
     * same intent and runs it through setup, idling so its list is filled.
     */
    private static APKActivity backups(MainActivity main, ShadowActivity.IntentForResult opened) {
        assertEquals(APKActivity.class.getName(), opened.intent.getComponent().getClassName());
        APKActivity activity = Robolectric.buildActivity(APKActivity.class, opened.intent).setup().get();
        Device.idle();
        return activity;
    }

    @Test
    public void backUpCopiesTheApkAndShowsBackups() {
        MainActivity main = start();
        // No backup folder exists yet, so the entry must be hidden.
        assertFalse(backupsShown(main));
        row(tab(main, 0), "Notes").backUpButton.performClick();
        confirm();
        // The copy finishes off the main thread, so waitFor polls until the success toast names
        // the app.
        Device.waitFor(() -> main.getString(R.string.back_up_success, "Notes").equals(ShadowToast.getTextOfLatestToast()));
        // The backup file is named after the package name, not the label.
        assertTrue(new File(phoneBackups, "com.example.notes.apk").isFile());
        assertTrue(backupsShown(main));
    }

    @Test
    public void backupsScreenInstallsSharesAndDeletes() {
        File notes = backup(phoneBackups, "notes.apk", "Notes");
        File maps = backup(phoneBackups, "maps.apk", "Maps");
        MainActivity main = start();
        assertTrue(backupsShown(main));
        // The backups screen is started for a result, captured so it can be fed back to the main
        // screen at the end.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_backups));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        APKActivity activity = backups(main, opened);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        AppViewHolder first = (AppViewHolder) list.findViewHolderForAdapterPosition(0);
        String label = first.appTitleTextView.getText().toString();
        // The test does not fix the order of the two rows, so it reads the first row's label and
        // picks the matching file.
        File file = label.equals("Notes") ? notes : maps;

        // Tapping a row asks to install; after confirming, a view intent carries the file URI with
        // the APK MIME type.
        first.itemView.performClick();
        confirm();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        first.shareButton.performClick();
        // The share button starts a chooser, whose EXTRA_INTENT holds the send intent with the
        // file as its stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        first.manageButton.performClick();
        confirm();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.delete_success, file.getName()), ShadowToast.getTextOfLatestToast());
        // One backup is still left, so the screen stays open.
        assertFalse(activity.isFinishing());
        ((AppViewHolder) list.findViewHolderForAdapterPosition(0)).manageButton.performClick();
        // Deleting the last backup ends the screen with RESULT_OK.
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Handing that result back with the original request's intent refreshes the main menu;
        // with the folder empty, the entry is hidden again.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertFalse(backupsShown(main));
    }

    @Test
    public void aFileThatIsNoApkIsListedByName() {
        phoneBackups.mkdirs();
        // No archive info is registered for this file, so the archive lookup gives nothing and the
        // row falls back to the file name.
        assertTrue(Device.apk("broken").renameTo(new File(phoneBackups, "broken.apk")));
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_backups));
        APKActivity activity = backups(main, shadowOf(main).getNextStartedActivityForResult());
        assertTrue(Device.texts(activity.findViewById(R.id.app_list)).contains("broken.apk"));
    }

    @Test
    public void aBackupOnTheSdCardIsCopiedOnceWriteIsGranted() {
        // A removable volume is added beside the phone's storage, and the backup is placed in the
        // same folder path on it.
        File card = Device.insertSdCard();
        File onCard = backup(new File(card, "AppManager/Backups"), "games.apk", "Games");
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_backups));
        APKActivity activity = backups(main, shadowOf(main).getNextStartedActivityForResult());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        assertEquals("Games", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        list.getChildAt(0).performClick();
        confirm();
        // For a backup on the card, confirming the install first requests write storage permission
        // instead of starting the installer.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial only shows a toast; the next tap asks again.
        assertEquals(activity.getString(R.string.permission_declined), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        confirm();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Once permission is granted, the card backup is copied into the phone's backup folder
        // under the same name.
        File copy = new File(phoneBackups, "games.apk");
        // The permission requests themselves were started too, as 1006; the installer comes last.
        Device.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult().requestCode == 1007);
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        // The installer opens the copy on the phone, while the original on the card stays in
        // place.
        assertEquals(Uri.parse("file://" + copy.getPath()), installer.intent.getData());
        assertTrue(copy.isFile());
        assertTrue(onCard.isFile());

        // Returning the installer's result removes the temporary copy.
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
    }
}
