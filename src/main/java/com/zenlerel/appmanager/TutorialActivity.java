/*
 * Fills a RecyclerView with up to four made-up app entries and uses TourGuide tooltips to explain
 * each row's buttons. On a first run, each finished layout pass collects the buttons of the first
 * two rows. Those buttons are chained into one guided sequence, and Next, Skip or overlay taps
 * step through it until dismiss() marks the tutorial as shown and opens MainActivity. When started
 * with the "help" extra, no sequence is built. Instead, buttonClicked shows or hides a single
 * tooltip for whichever button was tapped. The fields holding the guide handlers and captured
 * buttons are shared state between the layout callback, the tutorial steps and the click handlers.
 */
package com.zenlerel.appmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The activity screen that hosts both the first-run tutorial and the help mode over a list of demo
 * apps.
 */
public class TutorialActivity extends AppCompatActivity {
    private RecyclerView mAppsRecyclerView;
    private TextView mEmptyView;

    private ArrayList<AppDetails> mApps;
    private ArrayList<NativeExpressAdView> mAds;
    private AppAdapter mAppsAdapter;

    /**
     * The running tutorial sequence; it stays null until runTutorial has built it, and it is built
     * at most once.
     */
    private ChainTourGuide mChainGuideHandler;
    /**
     * The help tooltip currently on screen, or null when none is showing; buttonClicked uses it to
     * toggle the tooltip.
     */
    private TourGuide mTourGuideHandler;

    /**
     * Whether external storage directories were found; it decides whether the SD-card row and the
     * move-to-SD step exist.
     */
    private boolean hasExternalSD;
    /**
     * The number of times next() has run, compared against the last step index to decide when to
     * finish.
     */
    private int mGuidePosition;

    /**
     * Read from the "help" intent extra; true means tooltips appear on demand instead of as a
     * tutorial sequence.
     */
    private boolean isHelp;

    private ImageButton mUninstall;
    private ImageButton mClear;
    private ImageButton mMoveToSD;
    private ImageButton mDisable;

    public TutorialActivity () {
        mGuidePosition = 0;
    }

    @Override
    protected void onCreate (Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_search_results);

        // This must be set before populateApps, which reads it to decide whether to add the
        // SD-card row.
        hasExternalSD = (Utils.getExternalStorageDirectories(this).length > 0);

        mEmptyView = (TextView) findViewById(R.id.empty_text_view);

        mAppsRecyclerView = (RecyclerView) findViewById(R.id.app_list);

        mApps = new ArrayList<>();
        populateApps();
        mAds = new ArrayList<>();
        mAppsAdapter = new AppAdapter(this, mApps, mAds, 3);


        // Layout completion is the point at which row views exist, so the tutorial can only attach
        // to real buttons from here. This runs on every layout pass, and layout comes after
        // onCreate has set isHelp.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                if (!isHelp) {
                    prepareTutorialButton();
                    runTutorial();
                }
            }
        };


        mAppsRecyclerView.setLayoutManager(mLayoutManager);
        mAppsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAppsRecyclerView.setAdapter(mAppsAdapter);

        // Read after setAdapter, which is fine because the layout callback that checks this flag
        // runs on a later layout pass.
        isHelp = getIntent().getBooleanExtra("help", false);
        if (isHelp) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.action_help));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow is only enabled in help mode, and it behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters: position 0 is always the installed row and position 1 the system row,
     * which prepareTutorialButton depends on. The SD-card row only appears between them and the
     * disabled row when hasExternalSD is true.
     */
    void populateApps(){
        mApps.add(getDummyApp(0));
        mApps.add(getDummyApp(1));
        if (hasExternalSD)
            mApps.add(getDummyApp(2));
        mApps.add(getDummyApp(3));
    }

    /**
     * Builds a placeholder entry whose icon and source directory are borrowed from this app. Sizes
     * are in bytes, for example 2 * 1024 * 1024 = 2,097,152 for the package.
     */
    AppDetails getDummyApp(int type){
        AppDetails app = new AppDetails();
        app.packageSize = 2 * 1024 * 1024;
        app.dataSize = 3 * 1024 * 1024;
        app.cacheSize = 1024 * 1024;
        app.extPackageSize = 2 * 1024 * 1024;
        app.extDataSize = 3 * 1024 * 1024;
        app.extCacheSize = 1024 * 1024;
        app.canClearData = true;
        app.canLaunch = true;
        app.publicSourceDir = getApplicationInfo().publicSourceDir;
        app.appIcon = getPackageManager().getApplicationIcon(getApplicationInfo());
        // A type other than 0 to 3 leaves the name and flags at their defaults.
        if (type == 0){
            app.appName = getResources().getString(R.string.installed_apps) + " " + getResources().getString(R.string.app_text);
            app.isSystem = false;
            app.isSDCard = false;
            app.isEnabled = true;
            app.isMovable = true;
        }else if (type == 1){
            app.appName = getResources().getString(R.string.system_apps) + " " + getResources().getString(R.string.app_text);
            app.isSystem = true;
            app.isSDCard = false;
            app.isEnabled = true;
            app.isMovable = false;
        } else if (type == 3){
            app.appName = getResources().getString(R.string.disabled_apps) + " " + getResources().getString(R.string.app_text);
            app.isSystem = true;
            app.isSDCard = false;
            app.isEnabled = false;
            app.isMovable = false;
        } else if (type == 2){
            app.appName = getResources().getString(R.string.sd_card_app) + " " + getResources().getString(R.string.app_text);
            app.isSystem = false;
            app.isSDCard = true;
            app.isEnabled = true;
            app.isMovable = true;
        }
        return  app;
    }

    /**
     * Only acts in help mode. A button gets a title and summary chosen by its view id and type;
     * ids not listed leave both empty, and nothing happens. For example, move_to_button with type
     * 0 explains moving to SD when a card exists and shortcuts when it doesn't, while type 2
     * explains moving back to the phone.
     */
    public void buttonClicked (final View v, int type){
        if (isHelp) {
            String title = "";
            String summary = "";
            switch (v.getId()) {
                case R.id.manage_button:
                    if (type == 0 || type == 2) {
                        title = getResources().getString(R.string.uninstall_button);
                        summary = getResources().getString(R.string.uninstall_details);
                    } else if (type == 1) {
                        title = getResources().getString(R.string.disable_button);
                        summary = getResources().getString(R.string.disable_details);
                    } else if (type == 3){
                        title = getResources().getString(R.string.enable_button);
                        summary = getResources().getString(R.string.enable_details);
                    }
                    break;

                case R.id.share_button:
                    title = getResources().getString(R.string.share_button);
                    summary = getResources().getString(R.string.share_details);
                    break;

                case R.id.clean_button:
                    title = getResources().getString(R.string.clear_data_title);
                    summary = getResources().getString(R.string.clear_details);
                    break;

                case R.id.move_to_button:
                    if (type == 0){
                        if (hasExternalSD) {
                            title = getResources().getString(R.string.move_to_sd_button);
                            summary = getResources().getString(R.string.move_to_sd_details);
                        }else{
                            title = getResources().getString(R.string.shortcut_button);
                            summary = getResources().getString(R.string.shortcut_details);
                        }
                    }else if (type == 2){
                        title = getResources().getString(R.string.move_to_phone_button);
                        summary = getResources().getString(R.string.move_to_phone_details);
                    }else{
                        title = getResources().getString(R.string.shortcut_button);
                        summary = getResources().getString(R.string.shortcut_details);
                    }
                    break;

                case R.id.back_up_button:
                    title = getResources().getString(R.string.back_up_button);
                    summary = getResources().getString(R.string.back_up_details);
                    break;

                case R.id.more_button:
                    title = getResources().getString(R.string.more_button);
                    summary = getResources().getString(R.string.more_details);
                    break;
            }
            // This is a toggle. If a tooltip is already open, tapping any explained button closes
            // it instead of opening another.
            if (!title.isEmpty() && !summary.isEmpty()) {
                if (mTourGuideHandler == null) {
                    // Tapping the overlay also closes the tooltip and clears the handler, so the
                    // next tap opens a fresh one.
                    Overlay overlay = new Overlay()
                            .disableClick(false)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mTourGuideHandler != null) {
                                        mTourGuideHandler.cleanUp();
                                        mTourGuideHandler = null;
                                    }
                                }
                            });

                    // Slides the tooltip up from 200 pixels below its final spot over one second
                    // with a bounce, and keeps it in place afterwards.
                    Animation mAnimation = new TranslateAnimation(0, 0, 200, 0);
                    mAnimation.setDuration(1000);
                    mAnimation.setFillAfter(true);
                    mAnimation.setInterpolator(new BounceInterpolator());

                    ToolTip toolTip = new ToolTip()
                            .setTitle(title)
                            .setDescription(summary)
                            .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setShadow(true)
                            .setEnterAnimation(mAnimation);
                    // Type 0 gets its tooltip below the button; every other type gets it above.
                    if (type == 0)
                        toolTip.setGravity(Gravity.BOTTOM);
                    else
                        toolTip.setGravity(Gravity.TOP);

                    mTourGuideHandler = TourGuide.init(this)
                            .with(TourGuide.Technique.Click)
                            .setPointer(new Pointer())
                            .setToolTip(toolTip)
                            .setOverlay(overlay)
                            .playOn(v);
                } else {
                    mTourGuideHandler.cleanUp();
                    mTourGuideHandler = null;
                }
            }
        }
    }

    /**
     * Re-run on each layout pass, so the fields are reset to null first to drop buttons from an
     * earlier pass. findViewHolderForAdapterPosition returns null for a position that isn't laid
     * out, which leaves that step's button null and drops its guide in runTutorial.
     */
    private void prepareTutorialButton (){
        mUninstall = null;
        mClear = null;
        mMoveToSD = null;
        mDisable = null;

        AppViewHolder holder = (AppViewHolder) mAppsRecyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            // Row 0 is the installed app, so its manage button is the uninstall button.
            mUninstall = holder.manageButton;
            mClear = holder.clearButton;
            mMoveToSD = holder.moveButton;
        }

        holder = (AppViewHolder) mAppsRecyclerView.findViewHolderForAdapterPosition(1);
        if (holder != null) {
            // Row 1 is the system app, whose manage button disables it.
            mDisable = holder.manageButton;
        }
    }

    /**
     * With savePref true, the tutorial is recorded as shown before leaving. With false, the flag
     * is left unset. Either way this activity finishes and MainActivity starts.
     */
    private void dismiss(boolean savePref){
        if (savePref)
            SessionManager.getInstance(this).setTutorialShown(true);
        finish();
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    private void next(){
        // index of the last tutorial step; one fewer without an SD card
        int itemCount = 3;
        if (!hasExternalSD)
            itemCount = 2;
        // With an SD card there are four guides, so calls at positions 0, 1 and 2 advance to the
        // second, third and fourth guide, and the call at position 3 dismisses. Without a card
        // there are three guides, and the call at position 2 dismisses.
        if (mGuidePosition < itemCount) {
            if (mChainGuideHandler != null){
                mChainGuideHandler.next();
                // The Skip and Next buttons are added again after every advance, so each step
                // shows them.
                addButtons();
            }
        }else {
            dismiss(true);
        }
        mGuidePosition++;
    }

    /**
     * Inflates the Skip and Next buttons into the current chain overlay. Skip finishes and saves
     * immediately, while Next advances through next().
     */
    private void addButtons() {
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View buttonView = layoutInflater.inflate(R.layout.button_layout, mChainGuideHandler.getOverlay());
        Button mSkipButton = (Button) buttonView.findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        Button mNextButton = (Button) buttonView.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    private void runTutorial(){
        // The guard keeps repeated layout passes from building a second sequence once one exists.
        if (mChainGuideHandler == null) {
            AlphaAnimation mEnterAnimation = new AlphaAnimation(0f, 1f);
            mEnterAnimation.setDuration(600);
            mEnterAnimation.setFillAfter(true);

            AlphaAnimation mExitAnimation = new AlphaAnimation(1f, 0f);
            mExitAnimation.setDuration(600);
            mExitAnimation.setFillAfter(true);

            Sequence.SequenceBuilder sequenceBuilder = new Sequence.SequenceBuilder();

            ArrayList<ChainTourGuide> guidesList = new ArrayList<>();

            if (mUninstall != null){
                ChainTourGuide mUninstallGuide = ChainTourGuide.init(this)
                        .with(TourGuide.Technique.Click)
                        .setPointer(new Pointer())
                        .setToolTip(new ToolTip()
                                .setTitle(getResources().getString(R.string.uninstall_button))
                                .setDescription(getResources().getString(R.string.uninstall_details))
                                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .setGravity(Gravity.BOTTOM))
                        .playLater(mUninstall);

                guidesList.add(mUninstallGuide);
            }

            if (mClear != null){
                ChainTourGuide mClearGuide = ChainTourGuide.init(this)
                        .with(TourGuide.Technique.Click)
                        .setPointer(new Pointer())
                        .setToolTip(new ToolTip()
                                .setTitle(getResources().getString(R.string.clear_data_title))
                                .setDescription(getResources().getString(R.string.clear_details))
                                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .setGravity(Gravity.BOTTOM))
                        .playLater(mClear);

                guidesList.add(mClearGuide);
            }

            // The move-to-SD step is left out without a card, and this keeps the guide count in
            // line with itemCount in next().
            if (mMoveToSD != null && hasExternalSD){
                ChainTourGuide mMoveToSDGuide = ChainTourGuide.init(this)
                        .with(TourGuide.Technique.Click)
                        .setPointer(new Pointer())
                        .setToolTip(new ToolTip()
                                .setTitle(getResources().getString(R.string.move_to_sd_button))
                                .setDescription(getResources().getString(R.string.move_to_sd_details))
                                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .setGravity(Gravity.BOTTOM))
                        .playLater(mMoveToSD);

                guidesList.add(mMoveToSDGuide);
            }

            // The last step gets its own overlay, so tapping it finishes and saves instead of
            // calling next().
            if (mDisable != null){
                ChainTourGuide mDisableGuide = ChainTourGuide.init(this)
                        .with(TourGuide.Technique.Click)
                        .setPointer(new Pointer())
                        .setToolTip(new ToolTip()
                                .setTitle(getResources().getString(R.string.disable_button))
                                .setDescription(getResources().getString(R.string.disable_details))
                                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .setGravity(Gravity.TOP))
                        .setOverlay(new Overlay()
                                .setEnterAnimation(mEnterAnimation)
                                .setExitAnimation(mExitAnimation)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismiss(true);
                                    }
                                }))
                        .playLater(mDisable);
                guidesList.add(mDisableGuide);
            }

            // A sequence is only run with at least two guides. With one or none, the activity
            // leaves without marking the tutorial as shown.
            if (guidesList.size() > 1) {
                ChainTourGuide[] guidesArray = new ChainTourGuide[guidesList.size()];
                guidesArray = guidesList.toArray(guidesArray);

                // Every step without its own overlay uses this default one, and with the
                // OverlayListener continue method, taps on it go through next().
                Sequence sequence = sequenceBuilder.add(guidesArray)
                        .setDefaultOverlay(new Overlay()
                                .setEnterAnimation(mEnterAnimation)
                                .setExitAnimation(mExitAnimation)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        next();
                                    }
                                }))
                        .setDefaultPointer(null)
                        .setContinueMethod(Sequence.ContinueMethod.OverlayListener)
                        .build();

                mChainGuideHandler = ChainTourGuide.init(this)
                        .playInSequence(sequence);
                addButtons();
            }else{
                dismiss(false);
            }
        }
    }
}
