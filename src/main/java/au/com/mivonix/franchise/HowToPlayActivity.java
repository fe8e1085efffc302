/*
 * Walks the user through the how-to-play images in a swipeable pager, then hands off to the game.
 * Each entry in HOW_TO_PLAY_IMAGES becomes one HowToPlayFragment page, given the page count, its
 * index and its image. A row of dots mirrors the selected page. Swiping out before the first page
 * finishes the activity. Swiping out past the last page stores show_how_to_play false in app_prefs
 * and starts GameActivity on TITLE.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HowToPlayActivity extends FragmentActivity {

    private static final String TAG = "HowToPlayActivity";

    /**
     * NUM_PAGES, the adapter count and the number of dots all come from this array's length, so
     * adding an image adds a page and a dot.
     */
    private static final int[] HOW_TO_PLAY_IMAGES = {R.drawable.how_to_play_1, R.drawable.how_to_play_2, R.drawable.how_to_play_3, R.drawable.how_to_play_4, R.drawable.how_to_play_5};
    private static final int NUM_PAGES = HOW_TO_PLAY_IMAGES.length;

    private EnhancedViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private LinearLayout mPageIndicator;
    /**
     * Guards against repeated swipe-out events starting GameActivity more than once; cleared when
     * the user returns to this screen.
     */
    private boolean mGameActivityStarted;

    /**
     * FragmentStatePagerAdapter may destroy pages out of view, keeping their saved state, and
     * builds new pages through getItem.
     */
    private class HowToPlayPagerAdapter extends FragmentStatePagerAdapter {

        public HowToPlayPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new HowToPlayFragment();
            Bundle args = new Bundle();
            args.putInt("num_pages", NUM_PAGES);
            args.putInt("current_page", position);
            // position runs from 0 to NUM_PAGES - 1, so this lookup stays in range.
            args.putInt("how_to_play_image", HOW_TO_PLAY_IMAGES[position]);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    /**
     * Adds one unselected dot per page, with 5 dp margins converted to pixels. updatePageIndicator
     * reads child i as page i's dot.
     */
    private void setupPageIndicator(){
        mPageIndicator = (LinearLayout) findViewById(R.id.pager_indicator);

        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView pageIcon = new ImageView(this);
            pageIcon.setImageResource(R.drawable.page_indicator__unselected);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            int margin = Util.dpToPixels(this, 5);
            layoutParams.setMargins(margin, margin, margin, margin);
            mPageIndicator.addView(pageIcon, layoutParams);
        }
    }
    /**
     * Sets every dot on each call instead of tracking the previous one. For example, position 2
     * selects the third dot and clears the other four.
     */
    private void updatePageIndicator(int position){
        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView pageIcon = (ImageView) mPageIndicator.getChildAt(i);
            if (i == position)
                pageIcon.setImageResource(R.drawable.page_indicator__selected);
            else
                pageIcon.setImageResource(R.drawable.page_indicator__unselected);
        }
    }
    /**
     * Sets the flag before startActivity, so further swipe-outs at the end during this visit do
     * nothing. commit() stores show_how_to_play before GameActivity starts.
     */
    private void startGameActivity(){
        if (!mGameActivityStarted) {
            SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("show_how_to_play", false).commit();

            Intent intent = new Intent(HowToPlayActivity.this, GameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("show_fragment", GameActivity.TITLE);
            intent.putExtras(bundle);
            mGameActivityStarted = true;
            startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.debugLog(TAG, "Starting Activity");

        mGameActivityStarted = false;
        showHowToPlay();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on return, so swiping out at the end can start the game again.
        mGameActivityStarted = false;
    }
    private void showHowToPlay(){
        setContentView(R.layout.activity_how_to_play);

        setupPageIndicator();
        LinearLayout howToPlayLayout = (LinearLayout) findViewById(R.id.how_to_play_layout);

        mPager = new EnhancedViewPager(this);
        // The pager is created in code, so it needs an id: FragmentStatePagerAdapter adds its page
        // fragments to the container by that id.
        mPager.setId(1001);
        mPagerAdapter = new HowToPlayPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPager.setOnSwipeOutListener(new EnhancedViewPager.OnSwipeOutListener() {
           @Override
           public void onSwipeOutAtStart() {
               Util.debugLog(TAG, "Swipe out at start");
               // Swiping out before the first page leaves the screen, just as Back does on the
               // first page.
               finish();
           }
            @Override
           public void onSwipeOutAtEnd() {
               Util.debugLog(TAG, "Swipe out at end");
               startGameActivity();
           }
        });

        // A height of 0 with weight 3 gives the pager a weighted share of the layout's space.
        // Index 1 makes it the layout's second child.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = (float) 3.0;

        howToPlayLayout.addView(mPager, 1, layoutParams);
        // Setting the adapter does not call onPageSelected for the first page, so the first dot is
        // marked here.
        updatePageIndicator(0);
    }
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }
}
