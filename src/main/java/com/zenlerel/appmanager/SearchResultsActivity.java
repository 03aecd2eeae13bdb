package com.zenlerel.appmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the apps a search found, passed in the "apps" extra, each row with all its actions.
 * Reports to the caller whether a backup was made.
 */
public class SearchResultsActivity extends BaseActivity {

    static final int REQUEST_CODE_UNINSTALL = 1001;

    private ArrayList<AppDetails> mApps;
    private AppAdapter mAppsAdapter;
    private TextView mEmptyView;
    private boolean backUpChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApps = getIntent().getParcelableArrayListExtra("apps");
        if (mApps == null) {
            mApps = new ArrayList<>();
        }
        mEmptyView = (TextView) findViewById(R.id.empty_text_view);

        // Type 3 draws each row as the kind of app it is, and reads the icons the parcel lost.
        mAppsAdapter = new AppAdapter(this, mApps, null, 3);
        RecyclerView appsRecyclerView = (RecyclerView) findViewById(R.id.app_list);
        appsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        appsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        appsRecyclerView.setAdapter(mAppsAdapter);
        showEmptyText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        setResult(backUpChanged ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    public void setBackUpChanged(boolean backUpChanged) {
        this.backUpChanged = backUpChanged;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UNINSTALL) {
            // The results drop the apps that are no longer installed.
            for (AppDetails appDetails : new ArrayList<>(mApps)) {
                if (!Utils.isInstalled(this, appDetails.packageName)) {
                    mAppsAdapter.removeApp(appDetails.packageName);
                }
            }
            showEmptyText();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showEmptyText() {
        mEmptyView.setVisibility(mApps.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
