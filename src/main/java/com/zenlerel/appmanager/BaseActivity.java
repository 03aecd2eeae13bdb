/*
 * Base activity offering two helpers: a flow that opens another app's system details screen with a
 * message shown over it, and a simple blocking dialog. drawOverlay stores the package, title and
 * message in mAlertComponents and asks for overlay permission first when needed. onActivityResult
 * resumes the flow from those stored values. openAppInfo then shows the message in OverlayService,
 * or as a toast when overlays are not allowed. Results for both request codes are consumed here
 * and not passed to super.
 */
package com.zenlerel.appmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 1005;
    private static final int REQUEST_CODE_APP_INFO = 1002;

    private AlertDialog mProgressDialog;
    /**
     * Package, title and message from the last drawOverlay call, in that order; openAppInfo reads
     * indices 1 and 2, so it must only run after drawOverlay has set this.
     */
    private String[] mAlertComponents;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION){
            // Whatever the user chose, the details screen still opens; the current overlay
            // permission only picks overlay versus toast.
            if (mAlertComponents != null && mAlertComponents.length == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                openAppInfo(mAlertComponents[0], Settings.canDrawOverlays(this));
            }
            return;
        }else if (requestCode == REQUEST_CODE_APP_INFO){
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void drawOverlay(final String packageName, String title, String message){

        boolean popUpAppinfo = false;
        // Below API 23 the permission is granted at install. From API 23 the permission screen is
        // opened only when overlay permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popUpAppinfo = !Settings.canDrawOverlays(this);
        }

        // Stored before the permission screen opens because the answer comes back in a later
        // onActivityResult call.
        mAlertComponents = new String[]{packageName, title, message};

        if (popUpAppinfo){
            // Points the settings page at this app's own package, since the overlay is drawn by
            // this app.
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, REQUEST_CODE_OVERLAY_PERMISSION);
        }else{
            openAppInfo(packageName, true);
        }
    }

    private void openAppInfo(String packageName, boolean canDraw){

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(Uri.parse("package:" + packageName));
            // Asks the settings screen to return a result, which arrives under
            // REQUEST_CODE_APP_INFO and is swallowed above.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, REQUEST_CODE_APP_INFO);
            // The overlay service is started after the details screen is launched so that the
            // message shows over it.
            if (canDraw){
                startOverlayService(mAlertComponents[1], mAlertComponents[2]);
            }else{
                Toast.makeText(this, mAlertComponents[2], Toast.LENGTH_LONG).show();
            }
        }catch (ActivityNotFoundException e){
            // If no activity handles the intent, the exception skips the lines above, so neither
            // overlay nor toast is shown.
            e.printStackTrace();
        }
    }

    private void startOverlayService(String title, String message){

        Intent mIntent = new Intent(this, OverlayService.class);
        mIntent.putExtra("title", title);
        mIntent.putExtra("message", message);
        startService(mIntent);
    }

    private void stopOverlayService(){
        Intent mIntent = new Intent(this, OverlayService.class);
        stopService(mIntent);
    }

    /**
     * With progress true, a spinner ProgressDialog is shown; otherwise a non-cancelable
     * AlertDialog with only the message. With enableListener, once shown, the content width is
     * divided by the screen density and passed to handleDialogWidth; for example 720 px at density
     * 2.0 gives 360.
     */
    protected void showProgressDialog(String message, boolean enableListener, boolean progress) {

        if (!progress) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("").setMessage(message).setCancelable(false);

            mProgressDialog = ad.create();
            if (enableListener) {
                mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        if (mProgressDialog.getWindow() != null) {
                            if (mProgressDialog.getWindow().getDecorView() != null) {
                                View rootElement = mProgressDialog.getWindow().getDecorView().findViewById(android.R.id.content);
                                int rootW = rootElement.getWidth();
                                float density = getResources().getDisplayMetrics().density;
                                int pixels = (int) (rootW / density);
                                // A width of zero, as before layout, skips the callback.
                                if (pixels > 0) {
                                    final int dialogWidth = pixels;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleDialogWidth(dialogWidth);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }else{
                mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {

                    }
                });
            }
            mProgressDialog.show();
        }else{
            mProgressDialog = ProgressDialog.show(this, "", message);
        }
    }

    /**
     * Empty hook for subclasses, given the dialog content width in density-independent units.
     */
    protected void handleDialogWidth(int pixels){

    }

    /**
     * mProgressDialog holds only the latest dialog, so an earlier one still showing is not
     * dismissed here.
     */
    protected void hideProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
