/*
 * Looks up the name, storage, icon and action-button views of one app row once, when the holder is
 * created, so a RecyclerView adapter can rebind them without calling findViewById again. A field
 * stays null if the inflated layout has no view with the matching id.
 */
package com.zenlerel.appmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder extends RecyclerView.ViewHolder{

    /**
     * Name label and the internal and external storage labels of the row.
     */
    public TextView appTitleTextView, intStorageTextView, extStorageTextView;
    public ImageView iconImageView;
    public ImageButton manageButton;
    public ImageButton clearButton;
    public ImageButton moveButton;
    public ImageButton backUpButton;
    public ImageButton shareButton;
    public ImageButton moreButton;

    public AppViewHolder(View v) {
        super(v);
        appTitleTextView = (TextView) v.findViewById(R.id.app_name);
        intStorageTextView = (TextView) v.findViewById(R.id.int_storage_details);
        extStorageTextView = (TextView) v.findViewById(R.id.ext_storage_details);
        iconImageView = (ImageView)v.findViewById(R.id.icon_image_view);
        manageButton = (ImageButton)v.findViewById(R.id.manage_button);
        // clearButton is bound to the clean_button id.
        clearButton = (ImageButton)v.findViewById(R.id.clean_button);
        moveButton = (ImageButton)v.findViewById(R.id.move_to_button);
        backUpButton = (ImageButton)v.findViewById(R.id.back_up_button);
        shareButton = (ImageButton)v.findViewById(R.id.share_button);
        moreButton = (ImageButton)v.findViewById(R.id.more_button);
    }
}
