/*
 * Shows the disabled apps, mixed with ads, in a RecyclerView. Both lists come from the hosting
 * MainActivity when the view is created and go to an AppAdapter. A text view acts as the empty
 * state, and only notifyDataChange updates it and refreshes the adapter, so the host must call
 * that after it changes the data.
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

public class DisabledAppFragment extends Fragment {

    /**
     * Set from MainActivity in onCreateView. It stays null when the host is another activity, and
     * the adapter then receives null lists.
     */
    private ArrayList<AppDetails> mApps;
    private AppAdapter mAppsAdapter;
    private TextView mEmptyView;
    private RecyclerView mAppsRecyclerView;
    private ArrayList<NativeExpressAdView> mAds;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);

        // Get args
        getArguments();

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_text_view);
        // The layout is shared with the other list fragments, so only this message marks the view
        // as the disabled list.
        mEmptyView.setText(getActivity().getResources().getString(R.string.no_disabled_apps));
        mAppsRecyclerView = (RecyclerView) rootView.findViewById(R.id.app_list);

        if (getActivity() instanceof MainActivity) {
            mApps = ((MainActivity) getActivity()).getDisabledApps();
            mAds = ((MainActivity) getActivity()).getDisabledAds();
        }

        // Initialize apps adapter
        mAppsAdapter = new AppAdapter(getActivity(), mApps, mAds, 3);

        //initialize layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mAppsRecyclerView.setLayoutManager(mLayoutManager);
        mAppsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAppsRecyclerView.setAdapter(mAppsAdapter);

        // Return the fragment view
        return rootView;

    }

    public void notifyDataChange() {

        // Does nothing while the fragment is detached, so calls made before attach or after detach
        // are ignored.
        if (isAdded()){
            // The empty text shows when the list is null or empty. For example, size 0 gives
            // VISIBLE and size 4 gives GONE.
            mEmptyView.setVisibility(mApps != null && mApps.size() > 0 ? View.GONE : View.VISIBLE);
            if (mAppsAdapter != null) {
                mAppsAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns null until onCreateView has run.
     */
    public AppAdapter getAdapter(){
        return this.mAppsAdapter;
    }
}
