/*
 * Shows the APK list passed in the "apps" Intent extra through an APKAdapter, and gives that
 * adapter runtime permission checks, a slot for the copy being installed, and a flag for changed
 * backups. After the adapter deletes a file it calls setBackUpChanged, so finish returns RESULT_OK
 * instead of RESULT_CANCELED. Permission requests use code 1006 and install launches use 1007, and
 * each callback acts only on its own code.
 */
package com.zenlerel.appmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

public class APKActivity extends BaseActivity {

    private OnRequestPermissionListener mPermissionListener;
    private RecyclerView                mAppsRecyclerView;
    private APKAdapter                  mAppsAdapter;

    /**
     * The adapter holds this same list and removes entries from it on delete, so its size here
     * reflects those deletions.
     */
    private ArrayList<APK> mAPKs;
    private boolean        backUpChanged;
    private String         mApkToBeInstalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk);

        mAppsRecyclerView = (RecyclerView) findViewById(R.id.app_list);

        // When the extra is absent, an empty list is used so the adapter never gets null.
        mAPKs = getIntent().getParcelableArrayListExtra("apps");
        if(mAPKs == null){
            mAPKs = new ArrayList<>();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAppsAdapter = new APKAdapter(this , mAPKs);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mAppsRecyclerView.setLayoutManager(mLayoutManager);
        mAppsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAppsRecyclerView.setAdapter(mAppsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The home button also ends here, so the caller learns through the result code whether any
        // backup was deleted.
        setResult(backUpChanged ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    public void setBackUpChanged(boolean backUpChanged){
        this.backUpChanged = backUpChanged;
        // After the adapter deletes the last APK, the screen closes itself and returns RESULT_OK,
        // because the flag was just set to true.
        if(mAPKs != null && mAPKs.size() == 0) {
            finish();
        }
    }

    /**
     * Stores the path of the backup copy handed to the installer so onActivityResult can delete it
     * afterwards.
     */
    public void setApkToBeInstalled(String apkPath){
        this.mApkToBeInstalled = apkPath;
    }

    public interface OnRequestPermissionListener {
        void onPermissionGranted();
        void onPermissionDeclined();
    }

    /**
     * Below API 23 the listener is told the permission is granted at once. Otherwise it is called
     * now if the permission is already held, or it is stored and answered from
     * onRequestPermissionsResult.
     */
    public void checkForPermission(final String permission , final String permissionDescription , final OnRequestPermissionListener listener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final int result =  ContextCompat.checkSelfPermission(this , permission);
            if(result == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionGranted();
            }
            else{
                // Only one listener is held, so a second request made before the first result
                // replaces it.
                mPermissionListener = listener;
                requestPermission(permission, permissionDescription);
            }
        }
        else {
            listener.onPermissionGranted();
        }
    }

    private void requestPermission(final String permission , final String permissionDescription) {

        // If the user declined before, the description is shown first and the request is sent only
        // after OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(permissionDescription)
                    .setPositiveButton(getResources().getString(R.string.ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(APKActivity.this, new String[]{permission}, 1006);
                                }
                            })
                    .show();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1006);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 1006 && mPermissionListener != null){

            // An interrupted request gives empty results, which count as declined.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionListener.onPermissionGranted();
            }
            else{
                mPermissionListener.onPermissionDeclined();
            }
            // Cleared so that a later result with the same code cannot reach an old listener.
            mPermissionListener = null;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Whatever outcome the installer reports, the temporary copy is deleted once it returns
        // and the stored path is cleared.
        if(requestCode == 1007 && mApkToBeInstalled != null){
            File file = new File(mApkToBeInstalled);
            if(file.exists()){
                file.delete();
            }
            mApkToBeInstalled = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
