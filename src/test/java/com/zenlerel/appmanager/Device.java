package com.zenlerel.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone's apps, with the package stats a phone reports for each, and reading
 * back what a screen shows.
 */
class Device {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs an app whose sizes are all size bytes (internal) and size / 2 (external), with an
     * APK file at its publicSourceDir.
     */
    static PackageInfo install(String packageName, String label, int flags, boolean enabled, long size) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.publicSourceDir = apk(packageName).getPath();
        PackageStats stats = new PackageStats(packageName);
        stats.codeSize = size;
        stats.externalCodeSize = size / 2;
        shadowOf(context().getPackageManager()).addPackage(info, stats);
        return info;
    }

    static File apk(String packageName) {
        File file = new File(context().getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(packageName.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * The host's part a phone has from the start: stats for this app too, and the package
     * service, which answers the system's default install location (auto).
     */
    static void start() {
        IPackageManager packageService = (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class},
                (proxy, method, args) -> method.getName().equals("getInstallLocation")
                        ? PackageInfo.INSTALL_LOCATION_AUTO : null);
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageService);
        stats(context().getPackageName());
    }

    /**
     * The stats the package manager holds for a package, made when it has none. Added to the map
     * alone: adding this app's package again would lose its parsed manifest.
     */
    @SuppressWarnings("unchecked")
    static PackageStats stats(String packageName) {
        try {
            Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
            field.setAccessible(true);
            Map<String, PackageStats> map = (Map<String, PackageStats>) field.get(null);
            if (!map.containsKey(packageName)) {
                map.put(packageName, new PackageStats(packageName));
            }
            return map.get(packageName);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void makeLaunchable(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * A removable volume beside the phone's own storage.
     */
    static File insertSdCard() {
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        return card;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on a background thread.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
