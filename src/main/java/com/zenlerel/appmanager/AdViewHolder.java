/*
 * Holds a row view and its CardView with id card_ad, looked up once when the holder is built.
 */
package com.zenlerel.appmanager;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class AdViewHolder extends RecyclerView.ViewHolder {

    public CardView container;

    public AdViewHolder(View view) {
        super(view);
        container = (CardView)view.findViewById(R.id.card_ad);
    }
}
