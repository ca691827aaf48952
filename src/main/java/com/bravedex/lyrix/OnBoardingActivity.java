/*
 * Shows a four-page onboarding walkthrough in a swipeable pager and closes itself from the last
 * page. onCreate tints the system bars, inflates the layout and gives the pager a SliderAdapter
 * whose ActionListener moves the pager one page forward. The adapter builds one
 * PlaceholderFragment per page from a help screen layout and hands the same listener to fragments
 * it creates or gets back from the fragment manager. Each page's button either calls that listener
 * or, on the fourth screen, finishes the activity.
 */
package com.bravedex.lyrix;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class OnBoardingActivity extends AppCompatActivity {

    ViewPager pager;
    View mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Light status bar icons need API 23 and light navigation bar icons need API 26, hence the
        // nested checks; below API 23 the system bars keep their theme colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.WHITE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // On API 23 to 25 only the status bar gets the light flag, so the navigation bar
                // is given a fixed colour instead of white.
                getWindow().setNavigationBarColor(Color.parseColor("#CE3F69"));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            getWindow().setStatusBarColor(Color.WHITE);
        }
        setContentView(R.layout.help);
        pager = findViewById(R.id.onboardingPager);
        mainLayout = findViewById(R.id.mainLayout);
        pager.setAdapter(new SliderAdapter(getSupportFragmentManager(), new ActionListener() {
            @Override
            public void onNextScreen() {
                // Moves one page forward with a smooth scroll; only screens 1 to 3 call this, so
                // the target index is at most 3.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        }));
    }

    public class SliderAdapter extends FragmentPagerAdapter {

        ActionListener actionListener;

        public SliderAdapter(FragmentManager fm, ActionListener actionListener) {
            super(fm);
            this.actionListener = actionListener;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to help screens 1 to 4; any other position falls through to the
            // default and gets screen 1, though getCount keeps the pager within 0 to 3.
            switch (position) {
                case 0:
                default:
                    return new PlaceholderFragment(R.layout.help_screen_1, mainLayout, actionListener);
                case 1:
                    return new PlaceholderFragment(R.layout.help_screen_2, mainLayout, actionListener);
                case 2:
                    return new PlaceholderFragment(R.layout.help_screen_3, mainLayout, actionListener);
                case 3:
                    return new PlaceholderFragment(R.layout.help_screen_4, mainLayout, actionListener);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page that the fragment manager re-created gets the listener here.
            PlaceholderFragment page = (PlaceholderFragment) super.instantiateItem(container, position);
            page.actionListener = actionListener;
            return page;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem; a higher count would show screen 1 again
            // for each extra page through the default branch.
            return 4;
        }
    }

    /**
     * Static so the fragment manager can re-create it through the no-argument constructor. A
     * fragment built that way reads its layout from its arguments and gets its listener from the
     * adapter when the pager asks for it again.
     */
    public static class PlaceholderFragment extends Fragment {
        private View mainLayout;

        private int layout = R.layout.help_screen_1;

        ActionListener actionListener;

        public PlaceholderFragment() {
        }

        public PlaceholderFragment(int layout, View mainLayout, ActionListener actionListener) {
            this.layout = layout;
            this.mainLayout = mainLayout;
            this.actionListener = actionListener;
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            setArguments(args);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // Ignores the value passed and always reports the page as visible to the user.
            super.setUserVisibleHint(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A fragment re-created through the no-argument constructor has its layout only in the
            // arguments; without the key it keeps the first help screen.
            if (getArguments() != null) layout = getArguments().getInt("layout", layout);
            View view = inflater.inflate(layout, container, false);
            // Screen 4's button ends the walkthrough by finishing the host activity, while every
            // other screen advances the pager through the listener.
            if (layout == R.layout.help_screen_4) {
                ((ImageButton) view.findViewById(R.id.screenBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getContext(), Analytics.Event.onboarding_dismiss);
                        getActivity().finish();
                    }
                });
            } else {
                ((ImageButton) view.findViewById(R.id.screenBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Null until the adapter hands it on, in which case the tap is neither
                        // logged nor acted on.
                        if (actionListener != null) {
                            Analytics.logEvent(getContext(), Analytics.Event.onboarding_next);
                            actionListener.onNextScreen();
                        }
                    }
                });
            }
            return view;
        }
    }

    public interface ActionListener {
        void onNextScreen();
    }
}
