/*
 * Tests of Lyrix with no sign-in. A first start shows four pages, with search first and settings
 * fourth, and starts LyrixL and OnBoardingActivity. After the activity is recreated, each shown
 * page has a view and is added. Two back presses quit, and the second counts only once the first
 * press's toast view is attached to a window.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends LyrixTestBase {
    @Test
    public void firstStartShowsPagesOnboardingAndSignUpChoice() {
        Lyrix lyrix = Robolectric.buildActivity(Lyrix.class).setup().get();
        // settle(500) lets the start finish its queued work before the pages and started
        // activities are checked.
        settle(500);
        assertEquals(4, Lyrix.mPager.getAdapter().getCount());
        assertTrue(Lyrix.mAdapter.getItem(0) instanceof SearchActivity);
        assertTrue(Lyrix.mAdapter.getItem(3) instanceof SettingsActivity);
        assertEquals(R.drawable.action_settings, Lyrix.mAdapter.getIconResId(3));
        // Both the sign-up choice and onboarding are started on a first start.
        assertNotNull(launchNext(lyrix, LyrixL.class));
        assertNotNull(launchNext(lyrix, OnBoardingActivity.class));
    }

    @Test
    public void recreatedLyrixPagesAreTheShownOnes() {
        ActivityController<Lyrix> first = Robolectric.buildActivity(Lyrix.class).setup();
        assertTrue(waitFor(() -> Lyrix.mAdapter.getItem(3).getView() != null));
        recreate(first, Lyrix.class);
        // The adapter holds five fragments although only four pages show; the loop then checks
        // each shown page has a view and is added.
        assertEquals(5, ViewPagerAdapter.fragments.size());
        for (int page = 0; page < 4; page++) {
            int p = page;
            assertTrue("page " + page, waitFor(() -> Lyrix.mAdapter.getItem(p).getView() != null));
            assertTrue(Lyrix.mAdapter.getItem(page).isAdded());
        }
    }

    @Test
    public void backTwiceQuits() {
        Lyrix lyrix = Robolectric.buildActivity(Lyrix.class).setup().get();
        // Robolectric's toasts have no view; a device's text toast for target SDK 29 has one,
        // shown in a window of its own while the toast lasts.
        TextView toastView = new TextView(lyrix);
        lyrix.toast.setView(toastView);
        back(lyrix);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(lyrix.isFinishing());
        // The toast view is put in a window before the second press, because the test expects
        // finishing only while the first toast is on screen.
        lyrix.getWindowManager().addView(toastView, new WindowManager.LayoutParams());
        back(lyrix);
        assertTrue(lyrix.isFinishing());
    }

    private static void back(Lyrix lyrix) {
        // Sends a full down and up pair, as a hardware back key does.
        lyrix.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lyrix.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
