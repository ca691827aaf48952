package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnBoardingTest extends LyrixTestBase {
    private static View shown(OnBoardingActivity onboarding, String tag) {
        Fragment page = onboarding.getSupportFragmentManager().findFragmentByTag(tag);
        return page == null ? null : page.getView();
    }

    @Test
    public void buttonMovesThroughFourPagesAndTheLastCloses() {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(4, onboarding.pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            assertEquals(page, onboarding.pager.getCurrentItem());
            assertFalse(onboarding.isFinishing());
            String tag = "android:switcher:" + R.id.onboardingPager + ":" + page;
            assertTrue(waitFor(() -> shown(onboarding, tag) != null));
            shown(onboarding, tag).findViewById(R.id.screenBtn).performClick();
        }
        assertEquals(3, onboarding.pager.getCurrentItem());
        assertTrue(onboarding.isFinishing());
    }
}
