package com.zenlerel.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Helpers for the network state, files, storage volumes and sizes.
 */
public class Utils {

    // Folder, on external storage, that holds the backed up APKs
    public static final String BACKUP_FOLDER = "AppManager/Backups";

    public static boolean checkInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Copies source over destination. True once every byte is written.
     */
    public static boolean copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return destination.length() == source.length();
    }

    /**
     * Roots of the removable volumes (SD cards) beside the phone's own storage; empty without a
     * card. Each volume's app folder .../Android/media/<package> gives its root.
     */
    public static String[] getExternalStorageDirectories(Context context) {
        ArrayList<String> roots = new ArrayList<>();
        for (File dir : context.getExternalMediaDirs()) {
            if (dir != null) {
                String path = dir.getPath();
                int index = path.indexOf("/Android/");
                File root = new File(index > 0 ? path.substring(0, index) : path);
                if (Environment.isExternalStorageRemovable(root)) {
                    roots.add(root.getPath());
                }
            }
        }
        return roots.toArray(new String[roots.size()]);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String byteToString(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Copies the app's APK to AppManager/Backups on the external storage as <package>.apk.
     */
    public static boolean backUpApp(Context context, AppDetails appDetails) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return copyFile(new File(appDetails.publicSourceDir), new File(dir, appDetails.packageName + ".apk"));
    }
}
