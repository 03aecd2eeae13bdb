/*
 * Robolectric tests of TutorialActivity. On a first start MainActivity hands over to the tutorial,
 * whose Next button walks sample rows through their buttons. At the end, or on Skip, the tutorial
 * records in SessionManager that it was shown and opens main. An SD card adds an SD card row and a
 * move step, and the help menu item reopens the activity as a help screen with tap-to-toggle
 * tooltips. open builds the activity and idles the main looper so that posted guide steps are
 * shown.
 */
package com.zenlerel.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        Device.start();
    }

    private TutorialActivity open(Intent intent) {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tutorial;
    }

    @Test
    public void firstStartGuidesThroughTheRowThenOpensMain() {
        // On a fresh session the tutorial has not been shown, so main starts it and finishes
        // itself.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(first.isFinishing());

        TutorialActivity tutorial = open(intent);
        View decor = tutorial.getWindow().getDecorView();
        List<String> texts = Device.texts(decor);
        assertTrue(texts.containsAll(List.of("Installed app", "System app", "Disabled app", "Uninstall", "Skip", "Next")));
        // Without an SD card the sample list has no SD card row.
        assertFalse(texts.contains("SD card app"));

        decor.findViewById(R.id.next_button).performClick();
        assertTrue(Device.texts(decor).contains("Clear data"));
        decor.findViewById(R.id.next_button).performClick();
        assertTrue(Device.texts(decor).contains("Disable"));
        // After two Next clicks the guide is still open; the third click ends it.
        assertFalse(tutorial.isFinishing());
        decor.findViewById(R.id.next_button).performClick();

        assertTrue(tutorial.isFinishing());
        assertTrue(SessionManager.getInstance(tutorial).isTutorialShown());
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // With the shown flag saved, a second start of main stays open and starts nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withSdCardTheGuideMovesToSdAndSkipEndsIt() {
        Device.insertSdCard();
        TutorialActivity tutorial = open(new Intent(Device.context(), TutorialActivity.class));
        View decor = tutorial.getWindow().getDecorView();
        assertTrue(Device.texts(decor).contains("SD card app"));
        decor.findViewById(R.id.next_button).performClick();
        decor.findViewById(R.id.next_button).performClick();
        // With an SD card the second step moves to the SD card, where the test without a card
        // shows Disable at that point.
        assertTrue(Device.texts(decor).contains("Move to SD card"));

        // Skip ends the guide early and still marks it as shown.
        decor.findViewById(R.id.skip_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(SessionManager.getInstance(tutorial).isTutorialShown());
    }

    @Test
    public void helpShowsAndClosesTheTooltipOfATappedButton() {
        // The flag is set first so that main does not redirect to the tutorial before the help
        // item is chosen.
        SessionManager.getInstance(Device.context()).setTutorialShown(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        TutorialActivity help = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Help", help.getSupportActionBar().getTitle());
        View decor = help.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) help.findViewById(R.id.app_list);
        AppViewHolder row = (AppViewHolder) list.findViewHolderForAdapterPosition(0);

        row.shareButton.performClick();
        assertTrue(Device.texts(decor).containsAll(List.of("Share", help.getString(R.string.share_details))));
        // A second tap on the same button closes the tooltip it opened.
        row.shareButton.performClick();
        assertFalse(Device.texts(decor).contains(help.getString(R.string.share_details)));

        row.moveButton.performClick();
        assertTrue(Device.texts(decor).contains(help.getString(R.string.shortcut_details)));
        ((android.view.ViewGroup) decor).getChildAt(((android.view.ViewGroup) decor).getChildCount() - 1).performClick();
        // The tooltip for the move button closes after a click on the view added last to the
        // decor.
        assertFalse(Device.texts(decor).contains(help.getString(R.string.shortcut_details)));
    }
}
