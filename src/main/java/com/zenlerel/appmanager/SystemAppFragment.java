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

/**
 * Lists system apps, reading the list and ad views from the hosting MainActivity.
 */
public class SystemAppFragment extends Fragment {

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
        mEmptyView.setText(getActivity().getResources().getString(R.string.no_system_apps));
        mAppsRecyclerView = (RecyclerView) rootView.findViewById(R.id.app_list);

        // If the host is not a MainActivity, mApps and mAds remain null and are passed on as null.
        if (getActivity() instanceof MainActivity) {
            mApps = ((MainActivity) getActivity()).getSystemApps();
            mAds = ((MainActivity) getActivity()).getSystemAds();
        }

        // Initialize apps adapter
        mAppsAdapter = new AppAdapter(getActivity(), mApps, mAds, 1);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mAppsRecyclerView.setLayoutManager(mLayoutManager);
        mAppsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAppsRecyclerView.setAdapter(mAppsAdapter);

        // Return the fragment view
        return rootView;

    }

    /**
     * Call after the system list changes. A null or empty list shows the empty text. This does
     * nothing while the fragment is detached.
     */
    public void notifyDataChange() {

        if (isAdded()){
            mEmptyView.setVisibility(mApps != null && mApps.size() > 0 ? View.GONE : View.VISIBLE);
            if (mAppsAdapter != null) {
                mAppsAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns null before the view has been created.
     */
    public AppAdapter getAdapter(){
        return this.mAppsAdapter;
    }
}
