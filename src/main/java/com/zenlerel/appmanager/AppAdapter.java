/*
 * Feeds a RecyclerView with app rows mixed with up to five native ad rows, and carries out the
 * actions each app row offers. getItemViewType, getNoOfAdsInPosition and getRespectivePosition map
 * a row position to an app index or an ad index, and getItemCount has to agree with that layout.
 * Each bind sets every button's image, listener and visibility from the list type mType (worked
 * out per app for the disabled list), so a recycled row keeps nothing from the app it showed
 * before. Actions open the system uninstaller, a share chooser, the store, a permissions dialog,
 * launcher shortcuts or an overlay on the hosting activity, and back up APKs on AsyncTask
 * subclasses. The class of the hosting context decides which callbacks run.
 */
package com.zenlerel.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference. A normal row's app index is its position minus the
     * ad rows at or before it.
     */
    private ArrayList<AppDetails> mApps;
    /**
     * Each ad view is held here and moved into whichever ad row is bound to it. Only the first
     * five can ever be shown.
     */
    private ArrayList<NativeExpressAdView> mAds;
    /**
     * Every action goes through this context, and instanceof checks on it choose between
     * MainActivity, SearchResultsActivity, TutorialActivity and BaseActivity behaviour.
     */
    private Context mContext;
    /**
     * Set once in the constructor. It controls whether normal apps get a move-to-SD button and
     * whether the shortcut menu item is shown.
     */
    private boolean hasSDCard;
    // List type: 0 installed, 1 system, 2 SD card, 3 disabled
    private int mType;

    /**
     * Values returned by getItemViewType and passed back to onCreateViewHolder to pick the row
     * layout.
     */
    private static final int ROW_TYPE_NORMAL = 1;
    private static final int ROW_TYPE_AD = 2;

    public AppAdapter(Context context, ArrayList<AppDetails> apps, ArrayList<NativeExpressAdView> ads, int type) {
        mType = type;
        mContext = context;
        mApps = apps;
        mAds = ads;

        // Null lists become empty ones, so size() and get() in the row mapping never need a null
        // check.
        if (mApps == null){
            mApps = new ArrayList<>();
        }

        if (mAds == null){
            mAds = new ArrayList<>();
        }

        // The external storage check runs only here, so a card inserted after the adapter is built
        // is not seen until a new adapter is made.
        hasSDCard = (Utils.getExternalStorageDirectories(context).length > 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // The ad row and the app row use different layouts and holders. The view is inflated with
        // attachToRoot false because RecyclerView attaches it itself.
        if (viewType == ROW_TYPE_AD){
            View view;
            // Create a new View
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_native_ad, viewGroup, false);
            holder = new AdViewHolder(view);

        } else {

            View view;
            // Create a new View
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_app, viewGroup, false);
            holder = new AppViewHolder(view);

        }

        // Create new views (invoked by the layout manager)
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (getItemViewType(i) == ROW_TYPE_NORMAL){
            final AppViewHolder holder = (AppViewHolder) viewHolder;

            // For example, position 3 comes after one ad row, so it binds app index 2.
            final AppDetails appDetails = mApps.get(getRespectivePosition(i));

            // A local copy, so the disabled list can choose a display type per app while mType
            // stays the list's type.
            int type = mType;

            // The disabled list can hold any kind of app. Enabled system apps map to 1, disabled
            // system apps to 3, non-system apps on the SD card to 2, and other non-system apps to
            // 0.
            if (mType == 3){
                if (appDetails.isSystem){
                    if (appDetails.isEnabled){
                        type = 1; //enabled system apps are shown like normal system apps
                    } else {
                        type = 3;
                    }
                } else {
                    if (appDetails.isSDCard){
                        type = 2;
                    } else {
                        type = 0;
                    }
                }

                // The icon is loaded again from the package manager for this list. If the package
                // is gone, the exception is logged and the icon already in appDetails is kept.
                try {
                    Drawable icon = mContext.getPackageManager().getApplicationIcon(appDetails.packageName);
                    appDetails.appIcon = icon;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }

            holder.appTitleTextView.setText(appDetails.appName);

            holder.iconImageView.setImageDrawable(appDetails.appIcon);
            holder.intStorageTextView.setText(Utils.byteToString(mContext, appDetails.getDataInPhone()));
            holder.extStorageTextView.setText(Utils.byteToString(mContext, appDetails.getDataInExternal()));

            //By default set uninstall icon
            holder.manageButton.setImageResource(R.drawable.ic_uninstall);

            // Type 1 gets a disable button, type 3 an enable button, and every other type the
            // uninstall popup. The uninstall image set just above remains for that last case.
            if (type == 1){
                holder.manageButton.setImageResource(R.drawable.ic_disable);
                holder.manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppInfo(Constants.AppInfoType.APP_INFO_TYPE_DISABLE, appDetails);
                    }
                });
            } else if (type == 3){
                holder.manageButton.setImageResource(R.drawable.ic_enable);
                holder.manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppInfo(Constants.AppInfoType.APP_INFO_TYPE_ENABLE, appDetails);
                    }
                });
            } else {
                // The button is passed along so the uninstall popup menu is anchored to it.
                holder.manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uninstallApp(appDetails, holder.manageButton);
                    }
                });
            }

            // Back up and share act on the APK file, so they are active only when publicSourceDir
            // names a file that exists now.
            if (appDetails.publicSourceDir != null && new File(appDetails.publicSourceDir).exists()){
                holder.backUpButton.setImageResource(R.drawable.ic_back_up);
                holder.shareButton.setImageResource(R.drawable.ic_share);
                holder.backUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backUpAPK(appDetails);
                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareApk(appDetails.appName, appDetails.publicSourceDir);
                    }
                });
            } else {
                holder.backUpButton.setImageResource(R.drawable.ic_back_up_disabled);
                holder.shareButton.setImageResource(R.drawable.ic_share_disabled);
                // Empty listeners replace the ones a recycled row set for its previous app, so a
                // tap on a greyed-out button does nothing.
                holder.backUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            // The icon reflects the clear status at bind time. The listener below checks it again
            // when tapped, because sizes can change after binding.
            if (appDetails.checkClearStatus()){
                holder.clearButton.setImageResource(R.drawable.ic_clean);
            } else {
                holder.clearButton.setImageResource(R.drawable.ic_clean_disabled);
            }

            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When clearing is not possible, the message depends on why. If canClearData
                    // is true or the four sizes add up to 0 (for example 0 + 0 + 0 + 0), no_data
                    // is shown. Otherwise can_not_clear names the app.
                    if (appDetails.checkClearStatus()){
                        openAppInfo(Constants.AppInfoType.APP_INFO_TYPE_CLEAR, appDetails);
                    } else if (appDetails.canClearData ||
                            (appDetails.cacheSize + appDetails.dataSize +
                                    appDetails.extCacheSize + appDetails.extDataSize) == 0){
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.no_data),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.can_not_clear, appDetails.appName),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The move button has three roles: move to phone for SD card apps, move to SD for
            // normal apps when a card exists, and a launcher shortcut in every other case.
            if (type == 2){
                holder.moveButton.setImageResource(R.drawable.ic_move_to_phone);
                holder.moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppInfo(Constants.AppInfoType.APP_INFO_TYPE_PHONE, appDetails);
                    }
                });
            } else if (type == 0 && hasSDCard){

                if (appDetails.isMovable){
                    holder.moveButton.setImageResource(R.drawable.ic_move_to_sd);
                } else {
                    holder.moveButton.setImageResource(R.drawable.ic_move_to_sd_disabled);
                }

                holder.moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appDetails.isMovable){
                            openAppInfo(Constants.AppInfoType.APP_INFO_TYPE_SD_CARD, appDetails);
                        } else {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.can_not_move, appDetails.appName),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Reached for system apps, disabled apps and normal apps on a device without an SD
                // card. For disabled apps the button is hidden below anyway.
                if (appDetails.canLaunch){
                    holder.moveButton.setImageResource(R.drawable.ic_shortcut);
                } else {
                    holder.moveButton.setImageResource(R.drawable.ic_shortcut_disabled);
                }
                holder.moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appDetails.canLaunch){
                            createShortCut(appDetails);
                        } else {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.shortcut_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Visibility is set in both branches because a recycled row may come from a disabled
            // app with these buttons hidden.
            if (type == 3){
                holder.clearButton.setVisibility(View.GONE);
                holder.moveButton.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.GONE);
            } else {
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.moveButton.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.VISIBLE);
            }

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreButtonPressed(appDetails, holder.moreButton);
                }
            });

            // In the tutorial, every button listener set above is replaced so taps only report the
            // button and the display type to the tutorial. This has to come after all the other
            // listener assignments.
            if (mContext instanceof TutorialActivity){
                final int finalType = type;
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TutorialActivity) mContext).buttonClicked(v, finalType);
                    }
                };
                holder.manageButton.setOnClickListener(clickListener);
                holder.clearButton.setOnClickListener(clickListener);
                holder.moreButton.setOnClickListener(clickListener);
                holder.moveButton.setOnClickListener(clickListener);
                holder.backUpButton.setOnClickListener(clickListener);
                holder.shareButton.setOnClickListener(clickListener);

            } else if (mContext instanceof MainActivity){
                // In MainActivity, a tap on the row itself, outside the buttons, shows that app's
                // storage status.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)mContext).showAppStorageStatus(appDetails);
                    }
                });
            }

        } else if (getItemViewType(i) == ROW_TYPE_AD){
            final AdViewHolder holder = (AdViewHolder) viewHolder;

            // For an ad row this is the ad index. For example, position 8 has two ad rows at or
            // before it, so it binds ad 1.
            int pos = getRespectivePosition(i);

            // The guard keeps get() in range when the row count and the ad list disagree.
            if (pos < mAds.size()){
                NativeExpressAdView view = mAds.get(pos);
                // A recycled row may still hold another ad. It is emptied so the row shows only
                // this one.
                if (!holder.container.equals(view.getParent())) {
                    holder.container.removeAllViews();
                }
                // A view with no parent is added straight away.
                if (view.getParent() == null){
                    holder.container.addView(view);
                }
                // A view can have only one parent, and addView throws if it already has one. An ad
                // still attached to another row is taken out of that row first.
                if (!holder.container.equals(view.getParent())) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    holder.container.addView(view);
                }
            }
        }
    }

    /**
     * Counts the ad rows at or before position, capped at mAds.size() and at five. Position 0 or 1
     * gives 0. Position 8 gives (8 - 2) / 6 + 1 = 2. Position 9 gives (9 - 2) / 6 + 1 = 2, capped
     * to 1 when only one ad exists.
     */
    private int getNoOfAdsInPosition(int position) {
        // Positions 0 and 1 are always apps, so no ad can come before them.
        int currentAd = 0;
        if (position > 1) {
            int maxAds = Math.min((position - 2) / 6 + 1, 5);
            currentAd = (maxAds > mAds.size()) ? mAds.size()
                    : maxAds;
        }
        return currentAd;
    }

    /**
     * A normal row subtracts the ads at or before it. An ad row's count includes itself, so one is
     * taken away. For example, position 14 counts (14 - 2) / 6 + 1 = 3 ads and gives ad index 2.
     */
    private int getRespectivePosition(int i) {
        return getItemViewType(i) == ROW_TYPE_NORMAL ? (i - getNoOfAdsInPosition(i))
                : getNoOfAdsInPosition(i) - 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever rows shift, for example after an app
        // is removed.
        return position;
    }

    /**
     * The apps and the ad rows that they reach: the ad at 2 + 6k needs 2 + 5k apps before it.
     */
    @Override
    public int getItemCount() {
        // For example, 12 apps and 3 ads give min(3, (12 - 2) / 5 + 1 = 3) = 3 ad rows, so 15 rows
        // in all. With fewer than two apps no ad row is counted.
        int adRows = mApps.size() < 2 ? 0 : Math.min(Math.min(mAds.size(), 5), (mApps.size() - 2) / 5 + 1);
        return mApps.size() + adRows;
    }

    /**
     * Ad rows sit at positions 2, 8, 14, 20 and 26, one for each ad. Position 32 and later are
     * always app rows, so there are at most five ad rows.
     */
    @Override
    public int getItemViewType(int position) {
        // With no ads every row is an app row, whatever its position.
        int type = ROW_TYPE_NORMAL;
        if (mAds.size() > 0){
            // (position - 2) / 6 is the ad's index, which has to exist in mAds. For example,
            // position 14 is ad 2 and needs at least three ads.
            if (((position % 6) == 2)
                    && (position - 2) / 6 < mAds.size()
                    && position < 32 ){
                type = ROW_TYPE_AD;
            }
        }
        return type;
    }

    private void createShortCut(AppDetails appDetails) {
        // The shortcut is requested by broadcast, and a launcher that handles this action creates
        // it.
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // The duplicate extra asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appDetails.appName);
        // An icon that is not a BitmapDrawable, such as an adaptive icon, is drawn into a bitmap.
        Bitmap icon;
        if (appDetails.appIcon instanceof BitmapDrawable) {
            icon = ((BitmapDrawable)appDetails.appIcon).getBitmap();
        } else {
            icon = Bitmap.createBitmap(appDetails.appIcon.getIntrinsicWidth(), appDetails.appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            appDetails.appIcon.setBounds(0, 0, icon.getWidth(), icon.getHeight());
            appDetails.appIcon.draw(new Canvas(icon));
        }
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

        // The shortcut starts the app through its launcher intent. Both callers check canLaunch
        // before calling this.
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appDetails.packageName);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        mContext.sendBroadcast(shortcutIntent);
    }

    private void uninstallApp(final AppDetails details, ImageButton imageButton) {
        // call the menu and give options like uninstall and backup and uninstall
        final PopupMenu popup = new PopupMenu(mContext, imageButton);
        // The menu offers a plain uninstall or a backup followed by an uninstall.
        popup.getMenuInflater().inflate(R.menu.popup_menu_uninstall, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for an unknown item leaves the click unhandled by this listener.
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_uninstall:
                        uninstallApp(details.packageName);
                        break;

                    case R.id.action_back_up_n_uninstall:
                        // The backup runs in the background, and the uninstall prompt opens from
                        // its onPostExecute whether or not the backup succeeded.
                        BackUpAndUninstall backUpAndUninstall = new BackUpAndUninstall();
                        backUpAndUninstall.execute(details);
                        break;

                    default:
                        result = false;
                }
                return result;
            }
        });
        popup.show();
    }

    private void uninstallApp(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            // Asks the system uninstaller to return a result. MainActivity and
            // SearchResultsActivity get it under REQUEST_CODE_UNINSTALL and can update their lists.
            // Other contexts start it without a result.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_UNINSTALL);
            } else if (mContext instanceof SearchResultsActivity) {
                ((SearchResultsActivity) mContext).startActivityForResult(intent,
                        SearchResultsActivity.REQUEST_CODE_UNINSTALL);
            } else {
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void shareApk(String appName, String apkPath) {
        try {
            // The path is turned into a file URI with Constants.FILE_PREFIX, and that URI is sent
            // as the stream.
            Uri uri = Uri.parse(Constants.FILE_PREFIX + apkPath);
            if (uri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The APK MIME type limits the chooser to apps that accept package archives.
                shareIntent.setType("application/vnd.android.package-archive");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The text gets the APK file name (the last segment of the URI path) and the app
                // name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getResources()
                        .getString(R.string.install_share_text, uri.getLastPathSegment(), appName));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources()
                        .getString(R.string.install_title, appName));
                mContext.startActivity(Intent.createChooser(shareIntent,
                        mContext.getResources().getString(R.string.share_apk_via_title)));
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.common_error_message), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.common_error_message), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void openAppInfo(Constants.AppInfoType type, AppDetails appDetails){
        // Both strings start empty, so a type with no case below shows an overlay with an empty
        // title and message.
        String title = "", message = "";
        switch (type){
            case APP_INFO_TYPE_CLEAR:
                title = mContext.getResources().getString(R.string.clear_data_title);
                // Apps that manage their own storage get a different message from apps whose data
                // can simply be cleared.
                if (appDetails.manageStorage){
                    message = mContext.getResources()
                            .getString(R.string.manage_data_message, appDetails.appName);
                } else {
                    message = mContext.getResources()
                            .getString(R.string.clear_data_message, appDetails.appName);
                }
                break;

            case APP_INFO_TYPE_SD_CARD:
                title = mContext.getResources()
                        .getString(R.string.move_to_sd_title, appDetails.appName);
                message = mContext.getResources()
                        .getString(R.string.move_to_sd_message, appDetails.appName);
                break;

            case APP_INFO_TYPE_PHONE:
                title = mContext.getResources()
                        .getString(R.string.move_to_phone_title, appDetails.appName);
                message = mContext.getResources()
                        .getString(R.string.move_to_phone_message, appDetails.appName);
                break;

            case APP_INFO_TYPE_ENABLE:
                title = mContext.getResources()
                        .getString(R.string.enable_title, appDetails.appName);
                message = mContext.getResources()
                        .getString(R.string.enable_message, appDetails.appName);
                break;

            case APP_INFO_TYPE_DISABLE:
                title = mContext.getResources()
                        .getString(R.string.disable_title, appDetails.appName);
                message = mContext.getResources()
                        .getString(R.string.disable_message, appDetails.appName);
                break;
        }

        // Only a BaseActivity can show the overlay. In any other context the button has no effect.
        if (mContext instanceof BaseActivity){
            ((BaseActivity)mContext).drawOverlay(appDetails.packageName, title, message);
        }
    }

    private void onMoreButtonPressed(final AppDetails details, ImageButton imageButton) {
        // Initializing the popup menu and giving the reference as current context

        PopupMenu popup = new PopupMenu(mContext, imageButton);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

        MenuItem shortcut = popup.getMenu().findItem(R.id.action_shortcut);
        // Each item is looked up and checked for null, so a menu resource without that item does
        // not break the popup.
        if (shortcut != null){
            //Shortcut is only offered for launchable non-system apps when an SD card is present
            shortcut.setVisible(!details.isSystem && details.canLaunch && hasSDCard);
        }

        MenuItem open = popup.getMenu().findItem(R.id.action_open);
        if (open != null){
            open.setVisible(details.canLaunch);
        }

        MenuItem permission = popup.getMenu().findItem(R.id.action_permissions);
        if (permission != null){
            // The item is hidden when the permissions array is null or empty, so showPermission
            // only runs with at least one permission.
            permission.setVisible(details.permissions != null && details.permissions.length > 0);
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item){
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_open:
                        // The launch intent is fetched again at tap time. If there is none, a
                        // toast appears instead of a crash.
                        Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(details.packageName);
                        if (appIntent != null){
                            mContext.startActivity(appIntent);
                        } else {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.can_not_launch, details.appName),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.action_shortcut:
                        if (details.canLaunch){
                            createShortCut(details);
                        } else {
                            Toast.makeText(mContext,
                                    mContext.getResources().getString(R.string.shortcut_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.action_permissions:
                        showPermission(details);
                        break;

                    case R.id.action_update:
                        final String appPackageName = details.packageName;
                        // The market scheme opens a store app. If no activity handles it, the
                        // catch below opens the same page over http.
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);

                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // To count with Play market backstack, After pressing back button,
                        // to taken back to our application, we need to add following flags to intent.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            mContext.startActivity(goToMarket);
                        } catch (android.content.ActivityNotFoundException ex) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        break;

                    default:
                        result = false;
                }
                return result;
            }
        });

        //displaying the popup
        popup.show();
    }

    private void showPermission(AppDetails appDetails) {
        // Each section starts with its header, and entries are appended as bulleted HTML lines. A
        // section left equal to its header is dropped later.
        String normalStr = "<b>Normal</b><br/><br/>";
        String dangerousStr = "<b>Dangerous</b><br/><br/>";
        String signatureStr = "<b>Signature</b><br/><br/>";
        String otherStr = "<b>Other</b><br/><br/>";

        PackageManager packageManager = mContext.getPackageManager();
        for (String permission : appDetails.permissions){
            try {
                // A permission the package manager does not know throws NameNotFoundException and
                // is listed by its raw name under Other.
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                String permName = (String) permissionInfo.loadLabel(packageManager);

                // protectionLevel is compared as a whole value, so a level that also carries flag
                // bits matches none of these cases and lands in Other.
                switch (permissionInfo.protectionLevel){
                    case PermissionInfo.PROTECTION_DANGEROUS:
                    case PermissionInfo.PROTECTION_NORMAL:
                        // For these two levels, the Dangerous section is decided by the
                        // DANGEROUS_PERMISSIONS list, not by the level itself.
                        if (Arrays.asList(Constants.DANGEROUS_PERMISSIONS).contains(permission)) {
                            dangerousStr += ("<b>&#8226;</b> " + permName + "<br/>");
                        } else {
                            normalStr += ("<b>&#8226;</b> " + permName + "<br/>");
                        }
                        break;

                    case PermissionInfo.PROTECTION_SIGNATURE:
                        signatureStr += ("<b>&#8226;</b> " + permName + "<br/>");
                        break;

                    case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                        signatureStr += ("<b>&#8226;</b> " + permName + "<br/>");
                        break;

                    default:
                        otherStr += ("<b>&#8226;</b> " + permName + "<br/>");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The raw permission string is used because no label could be loaded.
                otherStr += ("<b>&#8226;</b> " + permission + "<br/>");
                e.printStackTrace();
            }
        }

        String permissionString = "";
        // Sections are compared with their bare header to see whether anything was added, and they
        // are joined in the order Dangerous, Normal, Signature, Other. If every section is empty,
        // the message is an empty string.
        if (!dangerousStr.equals("<b>Dangerous</b><br/><br/>")){
            permissionString += (dangerousStr + "<br/>");
        }

        if (!normalStr.equals("<b>Normal</b><br/><br/>")){
            permissionString += (normalStr + "<br/>");
        }

        if (!signatureStr.equals("<b>Signature</b><br/><br/>")){
            permissionString += (signatureStr + "<br/>");
        }

        if (!otherStr.equals("<b>Other</b><br/><br/>")){
            permissionString += (otherStr + "<br/>");
        }

        AlertDialog permissionDialog = (new AlertDialog.Builder(mContext))
                .setTitle(mContext.getResources()
                        .getString(R.string.permissions_title, appDetails.appName))
                .setPositiveButton(mContext.getResources().getString(R.string.close_button), null)
                .create();
        // From Android N, fromHtml takes a flags argument. 0 is the legacy mode, which matches the
        // older one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            permissionDialog.setMessage(Html.fromHtml(permissionString, 0));
        else {
            permissionDialog.setMessage(Html.fromHtml(permissionString));
        }
        permissionDialog.show();
    }

    /**
     * packageName must not be null, since equals is called on it. Only the first matching entry is
     * taken, and null is returned when none matches.
     */
    public AppDetails removeApp(String packageName) {
        AppDetails uninstalledPackage = null;
        for (AppDetails appDetails : mApps){
            if (packageName.equals(appDetails.packageName)){
                uninstalledPackage = appDetails;
                break;
            }
        }
        // When nothing matched, uninstalledPackage is null and contains(null) is false, so nothing
        // changes and no refresh happens.
        if (mApps.contains(uninstalledPackage)){
            if (mContext instanceof MainActivity){
                // In MainActivity the entry is passed to that activity's removal method for this
                // list type instead of being removed here. Any other type, or any other context,
                // removes it from mApps directly.
                if (mType == 0){
                    ((MainActivity)mContext).removeInstalledApp(uninstalledPackage);
                } else if (mType == 1){
                    ((MainActivity)mContext).removeSystemApp(uninstalledPackage);
                } else if (mType == 3){
                    ((MainActivity)mContext).removeDisabledApp(uninstalledPackage);
                } else if (mType == 2){
                    ((MainActivity)mContext).removeSDCardApp(uninstalledPackage);
                } else {
                    mApps.remove(uninstalledPackage);
                }
            } else {
                mApps.remove(uninstalledPackage);
            }
            notifyDataSetChanged();
        }
        return uninstalledPackage;
    }

    /**
     * Recomputes the sizes of one app after its data was cleared, then refreshes the list. The
     * sort only applies when the list is sorted by size.
     */
    public void clearPackageName(String packageName, final Constants.SortType type) {
        AppDetails clearedPackage = null;
        // There is no break, so with duplicate package names the last match is used.
        for (AppDetails appDetails : mApps){
            if (packageName.equals(appDetails.packageName)){
                clearedPackage = appDetails;
            }
        }
        if (mApps.contains(clearedPackage)){
            // The listener is set before calculateData starts, so it is in place when the stats
            // finish.
            clearedPackage.mStatsListener = new AppDetails.AppStatsCompleteListener() {
                @Override
                public void onStatsCompleted() {
                    // Sorting by size reorders the shared mApps list in place, because the cleared
                    // app's size has changed.
                    if (type == Constants.SortType.SORT_TYPE_BY_SIZE){
                        AppDetails.sortBySize(mApps);
                    }
                    // runOnUiThread moves the refresh to the UI thread, where adapter
                    // notifications have to run. A context that is not an Activity gets no
                    // refresh.
                    if (mContext instanceof Activity){
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            // This starts the size calculation. Its result arrives later through mStatsListener.
            clearedPackage.calculateData(mContext.getPackageManager());
        }
    }

    /**
     * Asks for confirmation first. Cancel has a null listener, so it only closes the dialog.
     */
    private void backUpAPK(final AppDetails appDetails) {
        (new AlertDialog.Builder(mContext))
                .setTitle(mContext.getResources()
                        .getString(R.string.back_up_title, appDetails.appName))
                .setMessage(mContext.getResources()
                        .getString(R.string.back_up_message, appDetails.appName))
                .setPositiveButton(mContext.getResources()
                        .getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mContext, mContext.getResources()
                                        .getString(R.string.backing_up, appDetails.appName),
                                Toast.LENGTH_SHORT).show();
                        // A new task is made on every confirmation, because an AsyncTask can be
                        // executed only once.
                        BackUpAPK backupApk = new BackUpAPK();
                        backupApk.execute(appDetails);
                    }
                })
                .setNegativeButton(mContext.getResources()
                        .getString(R.string.cancel_button), null)
                .show();
    }

    /**
     * Copies an app's APK in the background. onPostExecute reports the result on the UI thread and
     * tells the hosting activity that the backups have changed.
     */
    class BackUpAPK extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute and by BackUpAndUninstall, which uses it
         * to know which package to uninstall.
         */
        protected AppDetails appDetails;

        @Override
        protected Boolean doInBackground(Object... params) {
            try {

                // The task takes Object varargs, so the first argument is type-checked before the
                // cast.
                if (params.length > 0 && params[0] instanceof AppDetails){
                    appDetails = (AppDetails) params[0];
                    return Utils.backUpApp(mContext, appDetails);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when the arguments are wrong or the copy throws IOException, and reported as
            // a failed backup.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // BackUpAndUninstall skips the success and failure toasts, since the uninstall prompt
            // follows straight away.
            if (!(this instanceof BackUpAndUninstall)){
                if (aBoolean){
                    Toast.makeText(mContext, mContext.getResources()
                            .getString(R.string.back_up_success, appDetails.appName),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources()
                            .getString(R.string.back_up_failed, appDetails.appName),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // MainActivity rebuilds its options menu, and SearchResultsActivity records that the
            // backups changed.
            if (mContext instanceof MainActivity){
                ((MainActivity)mContext).invalidateMenu();
            } else if (mContext instanceof SearchResultsActivity){
                ((SearchResultsActivity)mContext).setBackUpChanged(true);
            }
        }
    }

    /**
     * Backs up an APK and then opens the uninstall prompt, with a progress dialog shown during the
     * backup.
     */
    class BackUpAndUninstall extends BackUpAPK {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work starts, so the dialog
            // is up for the whole copy.
            if (mContext instanceof BaseActivity){
                ((BaseActivity)mContext).showProgressDialog(
                        mContext.getResources().getString(R.string.backing_up, ""),
                        false, true);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mContext instanceof BaseActivity){
                ((BaseActivity)mContext).hideProgressDialog();
            }
            // Runs after the parent's onPostExecute, so the hosting activity has already been told
            // about the backup before the uninstaller opens.
            uninstallApp(appDetails.packageName);

        }
    }
}
