/*
 * First-run onboarding, reached from SplashActivity with its launch extras copied in. It shows
 * five slides in a ViewPager with a row of indicator dots, rebuilt on each page change so the
 * current page's dot is white. The finish button appears only on the last slide, and each slide's
 * skip button leaves early. Both call launchHomeScreen, which closes this screen and opens
 * MenuActivity. The message extras read in onCreate are passed on under the same INDICATOR keys
 * SplashActivity uses.
 */
package com.dev.obat24.init;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.home.MenuActivity;

public class WelcomeActivity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private Button btnFinish;
    /**
     * Single source for page count, dot count and the last-page test in the page listener.
     */
    private int[] layouts;

    String showMessage = null;
    String showMessageLink = null;
    String activityName = null;
    String activityPassId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);

        // Making notification bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout extend under the status bar, which changeStatusBarColor then makes
            // transparent.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        viewPager = (ViewPager) findViewById(R.id.welcome_view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.welcome_dots_layout);
        btnFinish = (Button) findViewById(R.id.welcome_button_finish);

        // Same nesting as SplashActivity: link and activity name only with a message, pass id only
        // with an activity name.
        if (this.getIntentExtra(getIntent(), "message", String.class)) {
            showMessage = getIntent().getStringExtra("message");

            if (this.getIntentExtra(getIntent(), "message_link", String.class))
                showMessageLink = getIntent().getStringExtra("message_link");

            if (this.getIntentExtra(getIntent(), "activity_name", String.class)) {
                activityName = getIntent().getStringExtra("activity_name");

                if (this.getIntentExtra(getIntent(), "activity_pass_id", String.class))
                    activityPassId = getIntent().getStringExtra("activity_pass_id");
            }
        }

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.welcome_slide_one,
                R.layout.welcome_slide_two,
                R.layout.welcome_slide_three,
                R.layout.welcome_slide_four,
                R.layout.welcome_slide_five};

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        // Set up after layouts is filled, because both the adapter and the listener read it.
        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeScreen();
            }
        });
    }

    /**
     * Clears and recreates every dot on each call, so the row always has layouts.length dots. All
     * dots get the primary colour, then the one at currentPage is recoloured white; for example,
     * page 2 highlights the third dot.
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryWhite));
    }

    /**
     * Offsets the pager's current index; with the pager on page 1, getItem(1) gives 2.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Finishes first, then starts MenuActivity with the splash indicator and any non-empty message
     * extras forwarded.
     */
    public void launchHomeScreen() {
        finish();
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("INDICATOR_EXTRA_FROM_SPLASH", true);

        if (showMessage!=null && !showMessage.isEmpty()){
            intent.putExtra("INDICATOR_EXTRA_SHOW_MESSAGE", showMessage);

            if (showMessageLink!=null && !showMessageLink.isEmpty()){
                intent.putExtra("INDICATOR_EXTRA_SHOW_MESSAGE_LINK", showMessageLink);
            }

            if (activityName!=null && !activityName.isEmpty()){
                intent.putExtra("INDICATOR_EXTRA_ACTIVITY_NAME", activityName);

                if (activityPassId!=null && !activityPassId.isEmpty()){
                    intent.putExtra("INDICATOR_EXTRA_ACTIVITY_PASS_ID", activityPassId);
                }
            }
        }

        startActivity(intent);
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            // Only the last index (4 for five slides) shows the finish button; every other page
            // hides it.
            if (position == layouts.length - 1) {
                // last page
                btnFinish.setVisibility(View.VISIBLE);
            } else {
                // still pages are left
                btnFinish.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        // Status-bar colouring needs Lollipop or newer; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;
        /**
         * Overwritten on every instantiateItem, so it refers only to the most recently created
         * slide's skip button.
         */
        private TextView btnSkip;

        private MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            assert layoutInflater != null;
            // Each slide layout must contain welcome_button_skip, since its listener is set
            // without a null check.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            btnSkip = (TextView) view.findViewById(R.id.welcome_button_skip);

            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchHomeScreen();
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the slide's root view as its key, so identity comparison
            // matches pages to views.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the same root view that instantiateItem added to the container.
            container.removeView(view);
        }
    }
}
