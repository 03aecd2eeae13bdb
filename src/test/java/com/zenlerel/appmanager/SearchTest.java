/*
 * Robolectric tests of app search in MainActivity. Typing into the FloatingSearchView fills its
 * suggestion list. Tapping a suggestion, or submitting with Enter, starts SearchResultsActivity
 * for a result. The tests then check that the results rows keep their actions and that the result
 * returned to main updates it. type, submit and results drive the search bar and build the results
 * activity, and rowNames reads the labels of the laid-out rows.
 */
package com.zenlerel.appmanager;

import static com.zenlerel.appmanager.MainActivityTest.MB;
import static com.zenlerel.appmanager.MainActivityTest.names;
import static com.zenlerel.appmanager.MainActivityTest.row;
import static com.zenlerel.appmanager.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchTest {

    /**
     * Maps is a normal app, Email a system app, Game on the SD card and Mahjong disabled. "ma"
     * matches every label except Game, including App Manager itself.
     */
    @Before
    public void setUp() {
        Device.start();
        Device.install("com.example.maps", "Maps", 0, true, MB);
        Device.install("com.android.email", "Email", ApplicationInfo.FLAG_SYSTEM, true, MB);
        Device.install("com.example.game", "Game", ApplicationInfo.FLAG_EXTERNAL_STORAGE, true, MB);
        Device.install("com.example.mahjong", "Mahjong", 0, false, MB);
    }

    /**
     * The bar is focused before the text is set, and the looper is idled afterwards, so the
     * suggestion update runs before the caller reads the list.
     */
    private static EditText type(MainActivity main, String text) {
        FloatingSearchView search = (FloatingSearchView) main.findViewById(R.id.floating_search_view);
        search.setSearchFocused(true);
        EditText input = (EditText) search.findViewById(R.id.search_bar_text);
        input.setText(text);
        Device.idle();
        return input;
    }

    /**
     * Both the key down and key up of Enter are sent, and the looper is idled so the submitted
     * query can start the results activity.
     */
    private static void submit(EditText input) {
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Device.idle();
    }

    /**
     * Robolectric only records started activities, so the results activity is built by hand from
     * the intent that main sent out.
     */
    private static SearchResultsActivity results(MainActivity main, ShadowActivity.IntentForResult opened) {
        assertEquals(SearchResultsActivity.class.getName(), opened.intent.getComponent().getClassName());
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, opened.intent).setup().get();
        Device.idle();
        return results;
    }

    /**
     * Reads only the RecyclerView's laid-out children, so the tall screen in the test config is
     * what lets every matching row be counted.
     */
    private static List<String> rowNames(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((AppViewHolder) list.getChildViewHolder(list.getChildAt(i))).appTitleTextView.getText().toString());
        }
        return names;
    }

    @Test
    public void typingSuggestsAppsAndBothWaysOpenResultsThatKeepTheirActions() {
        MainActivity main = start();
        type(main, "MA");
        RecyclerView suggestions = (RecyclerView) main.findViewById(R.id.suggestions_list);
        List<String> suggested = new ArrayList<>();
        for (SearchSuggestion suggestion : ((SearchSuggestionsAdapter) suggestions.getAdapter()).getDataSet()) {
            suggested.add(suggestion.getBody());
        }
        // The bar lists them bottom up
        assertEquals(List.of("Mahjong", "Email", "Maps", "App Manager"), suggested);

        // Tapping one suggestion opens results holding just that app.
        suggestions.getChildAt(suggested.indexOf("Maps")).performClick();
        assertEquals(List.of("Maps"), rowNames(results(main, shadowOf(main).getNextStartedActivityForResult())));

        submit(type(main, "mA"));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        SearchResultsActivity results = results(main, opened);
        assertEquals(List.of("App Manager", "Maps", "Email", "Mahjong"), rowNames(results));
        // A system app's manage button in the results still shows the disable icon, as it would in
        // main.
        assertEquals(R.drawable.ic_disable, shadowOf(row((RecyclerView) results.findViewById(R.id.app_list), "Email")
                .manageButton.getDrawable()).getCreatedFromResId());

        row((RecyclerView) results.findViewById(R.id.app_list), "Maps").backUpButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup finishes asynchronously, so the test waits for the success toast instead of
        // asserting right away.
        Device.waitFor(() -> results.getString(R.string.back_up_success, "Maps").equals(ShadowToast.getTextOfLatestToast()));
        results.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        // Forwarding the results activity's RESULT_OK to main must make main show its backups menu
        // item, because a backup now exists.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_backups).isVisible());
    }

    @Test
    public void anAppUninstalledFromTheResultsLeavesThemAndMain() {
        MainActivity main = start();
        submit(type(main, "maps"));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        SearchResultsActivity results = results(main, opened);
        row((RecyclerView) results.findViewById(R.id.app_list), "Maps").manageButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_uninstall));
        ShadowActivity.IntentForResult uninstall = shadowOf(results).getNextStartedActivityForResult();
        // Uninstall from the results is started for a result, with request code 1001.
        assertEquals(1001, uninstall.requestCode);

        // The package is removed before the result is delivered, the way the system would remove
        // it, so the refresh finds it gone.
        shadowOf(Device.context().getPackageManager()).removePackage("com.example.maps");
        shadowOf(results).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        Device.idle();
        assertEquals(List.of(), rowNames(results));
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty_text_view).getVisibility());

        results.finish();
        // Main gets the results' own result code. Its installed list then drops Maps, leaving App
        // Manager, since Email, Game and Mahjong belong to other lists.
        shadowOf(main).receiveResult(opened.intent, shadowOf(results).getResultCode(), null);
        assertEquals(List.of("App Manager"), names(main.getInstalledApps()));
    }
}
