/*
 * Robolectric tests for VideoFeedFragment in MainActivity. openFeed marks the catalogue's last
 * drama as seen so the feed leaves it out, opens bottom-navigation item 2, and waits until the
 * first two pages each have a video URL. The tests check which drama and first-episode URL each
 * page plays, that load-more batches add no duplicate book_id, and that a drama played from
 * outside is put first.
 */
package com.fentafen.drama;

import static com.fentafen.MainActivityTest.find;
import static com.fentafen.MainActivityTest.findText;
import static com.fentafen.drama.DramaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fentafen.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedFragmentTest {
    private MainActivity activity;
    private VideoFeedFragment feed;
    private ViewPager2 pager;
    private JSONObject outside;

    @Before
    public void openFeed() throws Exception {
        stubs.StandInServer.startOnce();
        // The whole catalogue is fetched so the one to exclude can be picked.
        List<JSONObject> all = catalogue();
        // Marked as seen, so the feed leaves it out.
        outside = all.get(all.size() - 1);
        freshEngine(Collections.singletonList(outside));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), BottomNavigationView.class).setSelectedItemId(2);
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof VideoFeedFragment && f.getView() != null) feed = (VideoFeedFragment) f;
            return feed != null;
        });
        pager = find(feed.getView(), ViewPager2.class);
        // Two built pages with URLs are required, because tests read both page 0 and page 1.
        waitFor(() -> pager.getAdapter().getItemCount() > 1 && urlOf(playerAt(pager, 0)) != null
                && urlOf(playerAt(pager, 1)) != null);
    }

    @SuppressWarnings("unchecked")
    private List<DramaModels.VideoItem> items() {
        // A copy, so batches loaded later do not change the list under test.
        return new ArrayList<>((List<DramaModels.VideoItem>) field(feed, "videoList"));
    }

    private static String firstUrl(DramaModels.VideoItem item) throws Exception {
        // Index 0 is the first episode, the one the feed is expected to play for each drama.
        return playList(item.book_id).getJSONObject(0).getString("video_url");
    }

    @Test
    public void showsDramasPlaysTheCurrentOneAndSwipingMovesOn() throws Exception {
        List<DramaModels.VideoItem> items = items();
        assertNotNull(findText(playerAt(pager, 0), items.get(0).name));
        assertEquals(firstUrl(items.get(0)), urlOf(playerAt(pager, 0)));
        assertEquals(0, SimpleVideoPlayer.ACTIVE_POSITION);

        pager.setCurrentItem(1);
        waitFor(() -> SimpleVideoPlayer.ACTIVE_POSITION == 1);
        assertNotNull(findText(playerAt(pager, 1), items.get(1).name));
        assertEquals(firstUrl(items.get(1)), urlOf(playerAt(pager, 1)));
    }

    @Test
    public void eachLoadedBatchIsAddedOnce() {
        int before = pager.getAdapter().getItemCount();
        // Moves through the last eight pages, never before page 1, until a batch arrives. For
        // example, with 20 items it tries pages 12 to 19 and stops as soon as the count changes.
        for (int pos = Math.max(1, before - 8); pos < before && pager.getAdapter().getItemCount() == before; pos++) {
            pager.setCurrentItem(pos, false);
            waitFor(() -> !(Boolean) field(feed, "isLoadingMore"));
        }
        assertTrue(pager.getAdapter().getItemCount() > before);
        Set<String> ids = new HashSet<>();
        for (DramaModels.VideoItem item : items()) ids.add(item.book_id);
        // A count equal to the number of distinct book_id values means each batch was added once.
        assertEquals(ids.size(), pager.getAdapter().getItemCount());
    }

    @Test
    public void aDramaPlayedFromOutsideGoesFirstAndThePagesAfterItKeepTheirVideos() throws Exception {
        List<DramaModels.VideoItem> items = items();
        // Uses the drama excluded from the feed, so the one played is not already among its pages.
        DramaModels.VideoItem drama = new DramaModels.VideoItem();
        drama.book_id = String.valueOf(outside.getInt("id"));
        drama.name = outside.getString("title");
        DramaModels.Episode episode = new DramaModels.Episode();
        episode.url = playList(drama.book_id).getJSONObject(1).getString("video_url");

        activity.playDramaWithEpisode(drama, episode);
        waitFor(() -> episode.url.equals(urlOf(playerAt(pager, 0))) && urlOf(playerAt(pager, 1)) != null);
        assertNotNull(findText(playerAt(pager, 0), drama.name));
        // Page 1 must now hold the former first drama and still play its first episode.
        assertNotNull(findText(playerAt(pager, 1), items.get(0).name));
        assertEquals(firstUrl(items.get(0)), urlOf(playerAt(pager, 1)));
    }
}
