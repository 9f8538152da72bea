/*
 * Builds a two-page drama screen as a plain view tree: a full-screen ViewPager2 holding a
 * recommendation feed and a category list, with a top bar of tabs and a search button laid over it
 * and padded down by the status bar height. The pager, its adapter and the page callback are set
 * up only when the context is a FragmentActivity. Each page change records the current page, moves
 * the list page's content below the bar while the feed keeps the full height, swaps the bar
 * between white-on-dark and theme colors, and asks MainActivity to switch system bars. A play
 * request from the list switches to the feed page and hands the episode to the feed fragment.
 */
package com.fentafen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fentafen.drama.DramaListFragment;
import com.fentafen.drama.DramaModels;
import com.fentafen.drama.DramaSearchActivity;
import com.fentafen.drama.VideoFeedFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.HashMap;
import java.util.Map;

public class DramaPage implements DramaListFragment.DramaPlayCallback {

    private Context ctx;
    private FrameLayout root;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private DramaPagerAdapter adapter;
    /**
     * Set only when the adapter creates position 0, so it is null until then and calls that
     * forward to it are skipped.
     */
    private VideoFeedFragment recommendFragment;
    /**
     * Height in pixels of the laid-out top bar, status bar padding included; it stays 0 until the
     * first layout pass gives a positive height, so the list page gets a zero top margin if it is
     * selected before that.
     */
    private int tabHeight = 0;
    /**
     * Index of the last selected page (0 feed, 1 list), used by refreshTheme to reapply the
     * matching bar colors.
     */
    private int currentSubPage = 0;
    private android.widget.ImageView searchIcon;

    public DramaPage(Context context) {
        this.ctx = context;
        buildLayout();
    }

    private void buildLayout() {
        root = new FrameLayout(ctx);
        root.setBackgroundColor(Theme.surfaceContainerLow);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        viewPager = new ViewPager2(ctx);
        // With only two pages, a limit of 2 keeps the other page alive beside the visible one.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setBackgroundColor(Theme.surfaceContainerLow);
        FrameLayout.LayoutParams vpParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(vpParams);
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);

        int statusBarHeight = getStatusBarHeight();

        FrameLayout topBar = new FrameLayout(ctx);
        // The bar overlays the pager from the very top edge, so the padding pushes the tabs and
        // search icon below the status bar.
        topBar.setPadding(0, statusBarHeight, 0, 0);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.TOP;
        topBar.setLayoutParams(topParams);

        tabLayout = new TabLayout(ctx);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.primary);
        tabLayout.setPadding(0, dp(2), 0, 0);
        tabLayout.setElevation(dp(4));
        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.gravity = Gravity.CENTER;
        tabLayout.setLayoutParams(tabParams);
        topBar.addView(tabLayout);

        searchIcon = new android.widget.ImageView(ctx);
        // getIdentifier returns 0 when no resource has that name, so the lookup tries drawables,
        // then mipmaps, then falls back to the platform search icon.
        int searchRes = ctx.getResources().getIdentifier("MaterialSymbolsSearchRounded", "drawable", ctx.getPackageName());
        if (searchRes == 0) searchRes = ctx.getResources().getIdentifier("MaterialSymbolsSearchRounded", "mipmap", ctx.getPackageName());
        if (searchRes == 0) searchRes = android.R.drawable.ic_menu_search;
        searchIcon.setImageResource(searchRes);
        // Initial tint only; updateTopBarColors replaces it on each page change.
        searchIcon.setColorFilter(Theme.onSurfaceVariant);
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
                dp(44), dp(44));
        searchParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        searchIcon.setLayoutParams(searchParams);
        searchIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
        searchIcon.setOnClickListener(v -> {
            Intent intent = new Intent(ctx, DramaSearchActivity.class);
            ctx.startActivity(intent);
        });
        topBar.addView(searchIcon);

        // Order matters: in a FrameLayout later children draw on top, so the bar is added after
        // the pager to stay above it.
        root.addView(viewPager);
        root.addView(topBar);

        // Remember the top bar height once it has been laid out, for offsetting non-feed pages.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The height is 0 before the first measure; the listener stays registered until a
                // nonzero height shows up, then removes itself so later layouts do not overwrite
                // the value.
                if (topBar.getHeight() > 0) {
                    tabHeight = topBar.getHeight();
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        if (ctx instanceof FragmentActivity) {
            adapter = new DramaPagerAdapter((FragmentActivity) ctx);
            viewPager.setAdapter(adapter);

            // Position 0 gets the feed label and every other position gets the list label, which
            // matches the two fragments the adapter creates.
            new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> {
                if (pos == 0) tab.setText("推荐");
                else tab.setText("找片");
            }).attach();

            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    currentSubPage = position;
                    // Does nothing if the fragment or its view does not exist yet.
                    applyTopMarginForPage(position);
                    updateTopBarColors(position);
                    if (ctx instanceof MainActivity) {
                        MainActivity ma = (MainActivity) ctx;
                        // The feed page uses dark system bars to match its white-on-dark tab
                        // colors; the list page restores the theme bars.
                        if (position == 0) ma.applyDarkSystemBars();
                        else ma.restoreThemeBars();
                    }
                }
            });
        }
    }

    public int getCurrentSubPage() {
        return currentSubPage;
    }

    private void updateTopBarColors(int position) {
        if (tabLayout == null) return;
        if (position == 0) {
            // ARGB values: 0x99FFFFFF is white at about 60% opacity for unselected tabs, and
            // 0xCCFFFFFF about 80% for the icon.
            tabLayout.setTabTextColors(0x99FFFFFF, Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
            if (searchIcon != null) searchIcon.setColorFilter(0xCCFFFFFF);
        } else {
            tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.primary);
            tabLayout.setSelectedTabIndicatorColor(Theme.primary);
            if (searchIcon != null) searchIcon.setColorFilter(Theme.onSurfaceVariant);
        }
    }

    private void applyTopMarginForPage(int position) {
        // Returns null for a position the adapter has not created yet.
        Fragment f = adapter.getFragment(position);
        if (f == null || f.getView() == null) return;
        View v = f.getView();
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null) return;
        if (position == 0) {
            // The feed page draws under the overlaid bar, while the list page is pushed down by
            // tabHeight so its content starts below the bar.
            lp.topMargin = 0;
        } else {
            lp.topMargin = tabHeight;
        }
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    /**
     * Returns the view's own margin params, or new MATCH_PARENT FrameLayout params that only take
     * effect because the caller passes them to setLayoutParams.
     */
    private ViewGroup.MarginLayoutParams getMarginLayoutParams(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void playDramaWithEpisode(DramaModels.VideoItem drama, DramaModels.Episode ep) {
        // Switches to the feed page first so the video is visible; if the feed fragment does not
        // exist yet, only the page switch happens.
        if (viewPager != null) viewPager.setCurrentItem(0);
        if (recommendFragment != null) {
            recommendFragment.playExternalVideoWithEpisode(drama, ep);
        }
    }

    public void refreshTheme() {
        // Rereads the Theme colors, which may have changed since buildLayout, and reapplies the
        // bar colors for the current page.
        root.setBackgroundColor(Theme.surfaceContainerLow);
        if (tabLayout != null) {
            tabLayout.setBackgroundColor(Color.TRANSPARENT);
            updateTopBarColors(currentSubPage);
        }
        if (viewPager != null) {
            viewPager.setBackgroundColor(Theme.surfaceContainerLow);
        }
        if (recommendFragment != null) recommendFragment.updateTheme();
    }

    public View getView() {
        return root;
    }

    private int dp(int v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 44 dp at density 2.75 gives 121.0 + 0.5 = 121.5, truncated
        // to 121.
        return (int) (v * d + 0.5f);
    }

    private int getStatusBarHeight() {
        // Reads the platform's status bar dimension; if the id is not found, it falls back to 24
        // dp.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return ctx.getResources().getDimensionPixelSize(id);
        return dp(24);
    }

    private class DramaPagerAdapter extends FragmentStateAdapter {
        /**
         * Holds every fragment handed to the pager so DramaPage can reach its view; recreating a
         * position replaces that entry.
         */
        private final Map<Integer, Fragment> fragmentMap = new HashMap<>();

        public DramaPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment f;
            if (position == 0) {
                // Each time position 0 is recreated, recommendFragment is repointed to the new
                // instance.
                recommendFragment = VideoFeedFragment.newInstance("recommend");
                f = recommendFragment;
            } else {
                f = DramaListFragment.newInstance("category");
            }
            fragmentMap.put(position, f);
            return f;
        }

        public Fragment getFragment(int position) { return fragmentMap.get(position); }

        @Override
        public int getItemCount() { return 2; }
    }
}
