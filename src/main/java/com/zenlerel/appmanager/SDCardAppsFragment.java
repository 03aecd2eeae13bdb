/*
 * Lists the apps on the SD card, mixed with ads, in a RecyclerView. Both lists are fetched from
 * the hosting MainActivity when the view is built and passed to an AppAdapter. After the host
 * changes the data it must call notifyDataChange, which updates the empty-state text and has the
 * adapter rebind all rows.
 */
package com.zenlerel.appmanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

public class SDCardAppsFragment extends Fragment{

    /**
     * Taken from MainActivity in onCreateView. If the fragment is hosted elsewhere it stays null
     * and the empty text shows on refresh.
     */
    private ArrayList<AppDetails> mApps;
    private AppAdapter mAppsAdapter;
    private TextView mEmptyView;
    private RecyclerView mAppsRecyclerView;
    private ArrayList<NativeExpressAdView> mAds;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate layout resource file
        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_text_view);
        // The shared list layout becomes the SD card view only through this empty-state message.
        mEmptyView.setText(getActivity().getResources().getString(R.string.no_sd_card_apps));
        mAppsRecyclerView = (RecyclerView) rootView.findViewById(R.id.app_list);

        if (getActivity() instanceof MainActivity) {
            mApps = ((MainActivity) getActivity()).getSDCardApps();
            mAds = ((MainActivity) getActivity()).getSDCardAds();
        }

        // Initialize apps adapter
        mAppsAdapter = new AppAdapter(getActivity(), mApps, mAds, 2);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mAppsRecyclerView.setLayoutManager(mLayoutManager);
        mAppsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAppsRecyclerView.setAdapter(mAppsAdapter);

        // Return the fragment view
        return rootView;
    }

    public void notifyDataChange() {

        // Skipped while the fragment is not attached to an activity.
        if (isAdded()){
            // A null or empty list shows the empty text, while a list of 2 apps hides it.
            mEmptyView.setVisibility(mApps != null && mApps.size() > 0 ? View.GONE : View.VISIBLE);
            if (mAppsAdapter != null) {
                mAppsAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Null until onCreateView has created the adapter.
     */
    public AppAdapter getAdapter(){
        return this.mAppsAdapter;
    }
}
