/*
 * Holds one installed app's label, icon, flags, requested permissions and storage sizes, and
 * carries them between components as a Parcelable. The Context constructor fills the fields from
 * PackageManager, then works out movability, launchability and sizes. Sizes come from a hidden
 * size query invoked by reflection and arrive through an observer callback, so they stay zero
 * until it runs; mStatsListener, if set by then, is told once. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order. Static helpers sort lists by size
 * or by name, and checkClearStatus decides whether a clear would free anything.
 */
package com.zenlerel.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppDetails implements Parcelable {

    public String appName;
    public Drawable appIcon;
    public String packageName;
    public long packageSize;
    public long dataSize;
    public long cacheSize;
    public long extPackageSize;
    public long extDataSize;
    public long extCacheSize;
    public boolean isSystem;
    public boolean isSDCard;
    public boolean isEnabled;
    public boolean isMovable;
    public boolean canLaunch;
    public boolean canClearData;
    public boolean manageStorage;

    /**
     * Set true only inside the stats callback, and only when a listener was attached at that
     * moment; the Context constructor starts it at false.
     */
    public boolean observerCompleted;

    public String[] permissions;
    public String publicSourceDir;

    public interface AppStatsCompleteListener {
        void onStatsCompleted();
    }

    /**
     * Fired at most once by the stats observer and then cleared; if it is still null when the
     * sizes arrive, nobody is notified.
     */
    public AppStatsCompleteListener mStatsListener;

    /**
     * Leaves every field at its Java default: null strings and arrays, zero sizes and false flags.
     */
    public AppDetails(){

    }

    //Method to get total space used by app in phone memory
    public long getDataInPhone(){
        return packageSize + dataSize + cacheSize;
    }

    //Method to get total space used by app in external memory
    public long getDataInExternal(){
        return extPackageSize + extDataSize + extCacheSize;
    }


    /**
     * packageName must be set first, because the permission lookup, updateMovable,
     * updateLaunchable and calculateData all look the package up by it.
     */
    public AppDetails(Context ctx, ApplicationInfo applicationInfo){

        PackageManager pm = ctx.getPackageManager();
        appName = (String) pm.getApplicationLabel(applicationInfo);
        appIcon = pm.getApplicationIcon(applicationInfo);
        packageName = applicationInfo.packageName;

        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gets an empty permission array here instead of keeping a null
            // field.
            permissions = new String[0];
            e.printStackTrace();
        }

        // Each flag is a single bit of applicationInfo.flags, tested by masking and comparing with
        // zero.
        isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        isSDCard = (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;

        canClearData = (applicationInfo.flags & ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA) != 0;
        isEnabled = applicationInfo.enabled;
        publicSourceDir  = applicationInfo.publicSourceDir;
        // True when the app declares its own manage-space activity.
        manageStorage = applicationInfo.manageSpaceActivityName != null;
        observerCompleted = false;

        // Runs after the flags are set because updateMovable reads isSDCard.
        updateMovable(pm, applicationInfo);
        updateLaunchable(pm);
        // Sizes are filled later by the observer, so right after construction they are still zero.
        calculateData(pm);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value. The icon is not carried, so appIcon is null in a copy built here.
     */
    protected AppDetails(Parcel in) {
        appName = in.readString();
        packageName = in.readString();
        packageSize = in.readLong();
        dataSize = in.readLong();
        cacheSize = in.readLong();
        extPackageSize = in.readLong();
        extDataSize = in.readLong();
        extCacheSize = in.readLong();
        isSystem = in.readByte() != 0;
        isSDCard = in.readByte() != 0;
        isEnabled = in.readByte() != 0;
        observerCompleted = in.readByte() != 0;
        isMovable = in.readByte() != 0;
        canLaunch = in.readByte() != 0;
        publicSourceDir = in.readString();
        canClearData = in.readByte() != 0;
        manageStorage = in.readByte() != 0;
        permissions = in.createStringArray();
    }

    public static final Creator<AppDetails> CREATOR = new Creator<AppDetails>() {
        @Override
        public AppDetails createFromParcel(Parcel in) {
            return new AppDetails(in);
        }

        @Override
        public AppDetails[] newArray(int size) {
            return new AppDetails[size];
        }
    };

    public void calculateData(final PackageManager pm){

        try{
            // getPackageSizeInfo is not part of the public PackageManager API, so it is looked up
            // by name and signature on the runtime class; if it is absent, the exception is only
            // logged and the sizes stay zero.
            Method getPackageSizeInfoMethod = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfoMethod.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {

                    // All six sizes are copied whatever the succeeded flag says.
                    packageSize = stats.codeSize;
                    cacheSize = stats.cacheSize;
                    dataSize = stats.dataSize;
                    extPackageSize = stats.externalCodeSize;
                    extCacheSize = stats.externalCacheSize;
                    extDataSize = stats.externalDataSize;

                    // Notifies once: the listener is cleared after firing, so a repeat callback
                    // only overwrites the sizes, and observerCompleted records that the
                    // notification happened.
                    if (mStatsListener != null) {
                        mStatsListener.onStatsCompleted();
                        observerCompleted = true;
                        mStatsListener = null;
                    }
                }
            });
        }catch(SecurityException e) { e.printStackTrace();
        }catch(NoSuchMethodException e) { e.printStackTrace();
        }catch(IllegalArgumentException e) { e.printStackTrace();
        }catch(IllegalAccessException e) {e.printStackTrace();
        }catch(InvocationTargetException e) {e.printStackTrace();}
    }

    /**
     * Sets isMovable: an app already on external storage that is still found by getApplicationInfo
     * is movable; otherwise a non-system package is movable when it prefers external or auto
     * install location, or, when its location is unspecified, when the device's default install
     * location prefers external.
     */
    private void updateMovable(PackageManager pm, ApplicationInfo aInfo) {

        final String pkgName = aInfo.packageName;
        ApplicationInfo appInfo = null;
        PackageInfo grpInfo = null;

        if (packageName.equals("com.zenlerel.audio")){
            Log.d("", "");
        }

        try {
            appInfo = pm.getApplicationInfo(pkgName, 0);
            grpInfo = pm.getPackageInfo(aInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // True when the fresh getApplicationInfo lookup failed, so an external-storage flag alone
        // is not enough to allow a move.
        final boolean dataOnly = (appInfo == null) && (aInfo != null);
        boolean movDisable = true;
        if (isSDCard && !dataOnly) {
            movDisable = false;
        } else {
            // Fallback kept if the hidden field cannot be read.
            int INSTALL_LOCATION_UNSPECIFIED = -1;

            try {
                // The constant is hidden, so its value is read by reflection
                try {
                    Field hackInstallLocationUnspecified = PackageInfo.class.getDeclaredField("INSTALL_LOCATION_UNSPECIFIED");
                    hackInstallLocationUnspecified.setAccessible(true);
                    INSTALL_LOCATION_UNSPECIFIED = (Integer) hackInstallLocationUnspecified
                            .get(PackageInfo.class);
                } catch (NoSuchFieldException e1) {
                    e1.printStackTrace();
                }
                // System apps, and packages whose PackageInfo could not be read, keep movDisable
                // true.
                if ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && grpInfo != null) {
                    if (grpInfo.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                            || grpInfo.installLocation == PackageInfo.INSTALL_LOCATION_AUTO) {
                        movDisable = false;
                    } else if (grpInfo.installLocation == INSTALL_LOCATION_UNSPECIFIED) {

                        // Reaches the package service through the hidden ServiceManager so the
                        // device-wide install location can be asked for.
                        Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                        Method getService = serviceManagerClass.getMethod("getService", String.class);
                        Object ipPackageManager = getService.invoke(null, "package");

                        IPackageManager ipm = IPackageManager.Stub.asInterface((IBinder) ipPackageManager);

                        if (ipm.getInstallLocation() == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                            movDisable = false;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Every failure path above leaves movDisable true, so any error ends with isMovable false.
        isMovable = !movDisable;
    }

    /**
     * If the app allows clearing user data, any nonzero internal or external data or cache counts;
     * otherwise only cache counts. Example: canClearData false, dataSize 500 and both caches 0
     * gives false. The local variable shadows the field.
     */
    public boolean checkClearStatus() {
        boolean canClearData = false;
        if (this.canClearData) {
            canClearData = dataSize + cacheSize + extDataSize + extCacheSize != 0;
        } else {
            canClearData = cacheSize + extCacheSize != 0;
        }
        return canClearData;
    }

    /**
     * Sorts in place, largest internal footprint (code + data + cache) first; external sizes are
     * ignored. Using the sign of the long difference gives -1, 0 or 1 without narrowing it to int.
     * Example: a at 300 and b at 100 give diff -200, so a comes first. A null list is left alone.
     */
    public static void sortBySize(ArrayList<AppDetails> applist) {

        if (applist != null) {

            Collections.sort(applist, new Comparator<AppDetails>() {

                public int compare(AppDetails a, AppDetails b) {

                    int result = 0;

                    long sizeA = a.dataSize + a.cacheSize + a.packageSize;
                    long sizeB = b.dataSize + b.cacheSize + b.packageSize;

                    long diff = sizeB - sizeA;

                    if (diff < 0) {
                        result = -1;
                    } else if (diff > 0) {
                        result = 1;
                    }
                    return result;
                }
            });
        }
    }
    /**
     * Case-insensitive alphabetical order on appName, in place; a null list is left alone.
     */
    public static void sortByName(ArrayList<AppDetails> applist) {

        if (applist != null) {

            Collections.sort(applist, new Comparator<AppDetails>() {
                @Override
                public int compare(AppDetails appDetails, AppDetails t1) {
                    return appDetails.appName.compareToIgnoreCase(t1.appName);
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appName);
        parcel.writeString(packageName);
        parcel.writeLong(packageSize);
        parcel.writeLong(dataSize);
        parcel.writeLong(cacheSize);
        parcel.writeLong(extPackageSize);
        parcel.writeLong(extDataSize);
        parcel.writeLong(extCacheSize);
        parcel.writeByte((byte) (isSystem ? 1 : 0));
        parcel.writeByte((byte) (isSDCard ? 1 : 0));
        parcel.writeByte((byte) (isEnabled ? 1 : 0));
        parcel.writeByte((byte) (observerCompleted ? 1 : 0));
        parcel.writeByte((byte) (isMovable ? 1 : 0));
        parcel.writeByte((byte) (canLaunch ? 1 : 0));
        parcel.writeString(publicSourceDir);
        parcel.writeByte((byte) (canClearData ? 1 : 0));
        parcel.writeByte((byte) (manageStorage ? 1 : 0));
        parcel.writeStringArray(permissions);
    }

    /**
     * True only when the package offers a launch intent.
     */
    private void updateLaunchable(PackageManager pm) {

        Intent mIntent = pm.getLaunchIntentForPackage(packageName);
        canLaunch = (mIntent != null);
    }
}
