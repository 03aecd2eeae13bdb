/*
 * Binds each APK in a list shared with the activity to a row showing its icon and label. A row tap
 * installs the APK, the share button sends the file through a chooser, and the manage button
 * deletes it after a confirmation. Label and icon are read from the archive itself, with the file
 * name as a fallback. An APK whose isRemovable is false is first copied into a backups folder on
 * external storage under write permission from the hosting APKActivity, and that copy is installed
 * with a result request so the activity can delete it afterwards.
 */
package com.zenlerel.appmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class APKAdapter extends RecyclerView.Adapter<AppViewHolder> {

    private Context        mContext;
    private PackageManager mPackageManager;
    /**
     * This is the same list instance as the activity's, so removals here are what
     * APKActivity.setBackUpChanged sees when it checks for an empty list.
     */
    private ArrayList<APK> mAPKFiles;

    public APKAdapter(Context context , ArrayList<APK> files) {
        mContext        = context;
        mPackageManager = context.getPackageManager();
        mAPKFiles       = files;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_apk, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        final APK apk = mAPKFiles.get(position);
        // Flag 0 asks for no extra package details; only applicationInfo is used below.
        PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apk.path, 0);
        // A file that is not a readable APK has no archive info. Its row shows the file name and
        // the default icon, so the file can still be deleted.
        if (packageInfo == null) {
            packageInfo = new PackageInfo();
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.nonLocalizedLabel = new File(apk.path).getName();
        }

        // Both source paths are pointed at the APK file so loadIcon and loadLabel can read
        // resources from it.
        packageInfo.applicationInfo.sourceDir       = apk.path;
        packageInfo.applicationInfo.publicSourceDir = apk.path;

        Drawable apkIcon    = packageInfo.applicationInfo.loadIcon(mPackageManager);
        // With the fallback info, loadLabel returns the nonLocalizedLabel set above, which is the
        // file name.
        final String appName   = (String) packageInfo.applicationInfo.loadLabel(mPackageManager);

        holder.iconImageView.setImageDrawable(apkIcon);
        holder.appTitleTextView.setText(appName);

        // Listeners are set again on every bind because holders are reused across positions; each
        // listener captures this position's APK and label.
        holder.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile(apk);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApk(appName , apk.path);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installAPK(appName , apk);
            }
        });
    }

    /**
     * Asks for confirmation. On Install, an APK with isRemovable true goes straight to the
     * installer, while any other APK is first copied under write permission.
     */
    private void installAPK(final String appName , final APK apk){

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.install_title, appName))
                .setMessage(mContext.getResources().getString(R.string.install_message, appName))
                .setPositiveButton(mContext.getResources().getString(R.string.install_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if(apk.isRemovable){
                            // Install app directly
                            installApp(apk.path , true);
                        }
                        else{

                            // The copy path needs the activity for the permission check and the
                            // progress dialog, so from any other context the Install button does
                            // nothing for such an APK.
                            if(mContext instanceof APKActivity) {
                                // Get write permission to install
                                ((APKActivity) mContext).checkForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        mContext.getResources().getString(R.string.needed_write_permission), new APKActivity.OnRequestPermissionListener() {
                                            // On grant, the copy runs off the main thread, and the
                                            // pre and post steps run on the main thread to show
                                            // and hide progress.
                                            @Override
                                            public void onPermissionGranted() {

                                                // Copy the APK to the backups directory, then install the copy
                                                new AsyncTask<Void , Void , String>(){

                                                    @Override
                                                    protected void onPreExecute() {
                                                        super.onPreExecute();

                                                        if(mContext instanceof APKActivity){
                                                            ((APKActivity) mContext).showProgressDialog(mContext.getResources().getString(R.string.install_on_progress) , false , true);
                                                        }
                                                    }

                                                    @Override
                                                    protected String doInBackground(Void... params) {

                                                        // Returns the copy's path, or null if the source is
                                                        // missing, copyFile returns false or copyFile
                                                        // throws; onPostExecute treats null as failure.
                                                        File source = new File(apk.path);
                                                        if(source.exists()){
                                                            Uri    apkUri = Uri.fromFile(source);

                                                            File   dirs   = new File(Environment.getExternalStorageDirectory(), "AppManager/Backups");
                                                            if(!dirs.exists()){
                                                                // mkdirs also creates any missing parent directories
                                                                // of the backups folder.
                                                                dirs.mkdirs();
                                                            }

                                                            // The copy keeps the source's file name, so a source
                                                            // ending in app.apk becomes
                                                            // AppManager/Backups/app.apk under external storage.
                                                            File   destination = new File(dirs , apkUri.getLastPathSegment());
                                                            try {
                                                                if(Utils.copyFile(source , destination)){
                                                                    return destination.getPath();
                                                                }
                                                            }
                                                            catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String path) {
                                                        super.onPostExecute(path);

                                                        if(mContext instanceof APKActivity) {
                                                            ((APKActivity) mContext).hideProgressDialog();
                                                        }
                                                        if(path != null){

                                                            // Passing false makes installApp record the copy in
                                                            // the activity, which deletes it when the installer
                                                            // returns.
                                                            installApp(path , false);
                                                        }
                                                        else{
                                                            Toast.makeText(mContext , mContext.getResources().getString(R.string.install_failed), Toast.LENGTH_SHORT).show();
                                                        }

                                                    }
                                                }.execute();

                                            }

                                            @Override
                                            public void onPermissionDeclined() {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.permission_declined), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }
                })
                .setNegativeButton(mContext.getResources().getString(R.string.cancel_button), null)
                .show();
    }

    /**
     * Opens the file with a VIEW intent typed as an APK so the system installer handles it. For a
     * copy it records the path and starts for a result with code 1007, which leads
     * APKActivity.onActivityResult to delete the copy; otherwise it starts without waiting for a
     * result.
     */
    private void installApp(String appPath , boolean isRemovable){
        try {
            final Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(Constants.FILE_PREFIX + appPath),
                            "application/vnd.android.package-archive");
            if(!isRemovable){
                // EXTRA_RETURN_RESULT asks the installer to report its outcome back to the caller.
                promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                ((APKActivity) mContext).setApkToBeInstalled(appPath);
                ((APKActivity) mContext).startActivityForResult(promptInstall , 1007);
            }
            else {
                mContext.startActivity(promptInstall);
            }
        } catch (ActivityNotFoundException e) {
            // No app could handle the install intent, so the user sees the failure message.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.install_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Shares the file through a chooser. The share text names the file's last path segment and the
     * app label, and the subject reuses the install title.
     */
    private void shareApk(final String appName , final String path){
        try {
            final Uri    uri = Uri.parse(Constants.FILE_PREFIX + path);
            if(uri != null) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/vnd.android.package-archive");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.install_share_text, uri.getLastPathSegment() , appName));
                intent.putExtra(Intent.EXTRA_SUBJECT,mContext.getResources().getString(R.string.install_title , appName));
                mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.share_apk_via_title)));
            }
            else{
                Toast.makeText(mContext,mContext.getResources().getString(R.string.common_error_message),Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext,mContext.getResources().getString(R.string.common_error_message),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Confirms before deleting. On success the entry leaves the list, the rows refresh, and the
     * activity is told that backups changed, which closes it if the list is now empty.
     */
    private void deleteFile(final APK apk){

        // The Uri is used only to take the last path segment, the file name, for the dialog and
        // toast text; the delete itself uses the raw path.
        final Uri apkUri = Uri.parse(apk.path);
        if(apkUri != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.delete_title, apkUri.getLastPathSegment()))
                    .setMessage(mContext.getResources().getString(R.string.delete_message, apkUri.getLastPathSegment()))
                    .setPositiveButton(mContext.getResources().getString(R.string.delete_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final File file = new File(apk.path);
                            // Stays false when the file does not exist, so a file that is already
                            // gone takes the failure branch and its entry stays in the list.
                            boolean isDeletedOrNotExists = false;
                            if (file.exists()) {
                                isDeletedOrNotExists = file.delete();
                            }
                            if (isDeletedOrNotExists) {
                                Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_success, apkUri.getLastPathSegment()), Toast.LENGTH_SHORT);
                                toast.show();
                                // contains and remove rely on APK's equals, which APK does not
                                // override, so they match only this exact object captured at bind
                                // time.
                                if (mAPKFiles.contains(apk)) {
                                    mAPKFiles.remove(apk);
                                    // notifyDataSetChanged rebinds every row, so the rows after
                                    // the removed one show their new positions.
                                    notifyDataSetChanged();
                                }
                                if (mContext instanceof APKActivity) {
                                    ((APKActivity) mContext).setBackUpChanged(true);
                                }
                            } else {
                                Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_failed, apkUri.getLastPathSegment()), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    })

                    .setNegativeButton(mContext.getResources().getString(R.string.cancel_button), null)
                    .show();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so the count falls as deletions remove entries.
        return mAPKFiles.size();
    }
}
