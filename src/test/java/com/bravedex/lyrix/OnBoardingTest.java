/*
 * Drives the onboarding pager with Robolectric, once on a fresh activity and once on an activity
 * rebuilt after recreation. Both tests pass the activity to walkThrough. It checks the page count,
 * then for each page waits for that page's fragment to have a view, checks the page's title and
 * taps its button. The final tap must finish the activity instead of advancing the pager.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OnBoardingTest extends LyrixTestBase {
    /**
     * Returns null both when no fragment has the tag yet and when the fragment has no view yet, so
     * callers can poll until the page is laid out.
     */
    private static View shown(OnBoardingActivity onboarding, String tag) {
        Fragment page = onboarding.getSupportFragmentManager().findFragmentByTag(tag);
        return page == null ? null : page.getView();
    }

    /**
     * The tag under which the fragment at this pager position is looked up, built from the pager's
     * id and the position.
     */
    private static String tag(int page) {
        return "android:switcher:" + R.id.onboardingPager + ":" + page;
    }

    @Test
    public void buttonMovesThroughFourPagesAndTheLastCloses() {
        walkThrough(Robolectric.buildActivity(OnBoardingActivity.class).setup().get());
    }

    @Test
    public void pagesStillWorkAfterTheScreenIsRecreated() {
        ActivityController<OnBoardingActivity> first = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        // Waits until page 1's fragment exists, so the pager has built more than its first page
        // before the screen is recreated.
        assertTrue(waitFor(() -> shown(first.get(), tag(1)) != null));
        walkThrough(recreate(first, OnBoardingActivity.class).get());
    }

    private static void walkThrough(OnBoardingActivity onboarding) {
        String[] titles = {"Find lyrics", "Keep them", "Share yours", "Song ID"};
        assertEquals(4, onboarding.pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            // The current page must equal the loop counter, so each click must advance exactly one
            // page.
            assertEquals(page, onboarding.pager.getCurrentItem());
            assertFalse(onboarding.isFinishing());
            String tag = tag(page);
            assertTrue(waitFor(() -> shown(onboarding, tag) != null));
            ArrayList<View> title = new ArrayList<>();
            shown(onboarding, tag).findViewsWithText(title, titles[page], View.FIND_VIEWS_WITH_TEXT);
            assertFalse(titles[page], title.isEmpty());
            // On the last page this click must finish the activity, which is checked after the
            // loop, instead of moving on.
            shown(onboarding, tag).findViewById(R.id.screenBtn).performClick();
        }
        assertEquals(3, onboarding.pager.getCurrentItem());
        assertTrue(onboarding.isFinishing());
    }
}
