/*
 * Turns system package broadcasts into broadcasts with app-specific actions. It covers removal,
 * install or add, data clearing and change, and carries the affected package name in a "package"
 * extra so listeners elsewhere in the app can react. Any other action is ignored.
 */
package com.zenlerel.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction() == Intent.ACTION_PACKAGE_REMOVED) {

            // User has removed a package
            String packageName = intent.getData().toString().replace("package:", "");
            // The action is this app's own package name followed by ".PACKAGE_UNINSTALLED", so
            // only receivers registered for that exact string react.
            Intent broadCastIntent = new Intent(context.getPackageName()+".PACKAGE_UNINSTALLED");
            broadCastIntent.putExtra("package", packageName);
            context.sendBroadcast(broadCastIntent);
        }
        else if(intent.getAction() == Intent.ACTION_INSTALL_PACKAGE ||
                intent.getAction() == Intent.ACTION_PACKAGE_ADDED) {

            // User has installed a package
            String packageName = intent.getData().toString().replace("package:", "");
            // Both the install and the added actions produce the same ".PACKAGE_INSTALLED" action.
            Intent broadCastIntent = new Intent(context.getPackageName()+".PACKAGE_INSTALLED");
            broadCastIntent.putExtra("package", packageName);
            context.sendBroadcast(broadCastIntent);
        }
        else if(intent.getAction() == Intent.ACTION_PACKAGE_DATA_CLEARED) {

            // User has cleared data
            String packageName = intent.getData().toString().replace("package:", "");
            Intent broadCastIntent = new Intent(context.getPackageName()+".PACKAGE_DATA_CLEARED");
            broadCastIntent.putExtra("package", packageName);
            context.sendBroadcast(broadCastIntent);
        }
        else if(intent.getAction() == Intent.ACTION_PACKAGE_CHANGED) {

            // Package has changed
            String packageName = intent.getData().toString().replace("package:", "");
            Intent broadCastIntent = new Intent(context.getPackageName()+".PACKAGE_CHANGED");
            broadCastIntent.putExtra("package", packageName);
            context.sendBroadcast(broadCastIntent);
        }
    }
}
