package com.fentafen.drama;

import static com.fentafen.MainActivityTest.find;
import static com.fentafen.MainActivityTest.findText;
import static com.fentafen.drama.DramaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fentafen.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DramaListFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DramaListFragment list;
    private RecyclerView grid;

    private void openList(List<JSONObject> seen) throws Exception {
        stubs.StandInServer.startOnce();
        freshEngine(seen);
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        find(activity.getWindow().getDecorView(), BottomNavigationView.class).setSelectedItemId(2);
        waitFor(() -> fragment(VideoFeedFragment.class) != null);
        ((View) findText(activity.getWindow().getDecorView(), "找片").getParent()).performClick();
        waitFor(() -> (list = fragment(DramaListFragment.class)) != null
                && !(Boolean) field(list, "isLoading") && items().size() > 0);
        grid = find(list.getView(), RecyclerView.class);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<DramaModels.VideoItem> items() {
        return new ArrayList<>((List<DramaModels.VideoItem>) field(list, "dataList"));
    }

    /** The episode sheet's view, once it lists the named episode. */
    private View episodeSheetWith(String episode) {
        View[] sheet = new View[1];
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("EpisodeBottomSheet");
            sheet[0] = f == null ? null : f.getView();
            return findText(sheet[0], episode) != null;
        });
        return sheet[0];
    }

    @Test
    public void listsTheKeywordSearchAndPagesOn() throws Exception {
        openList(Collections.emptyList());
        String keyword = (String) field(list, "currentKeyword");
        JSONArray found = ask("name=" + Uri.encode(keyword) + "&page=1").getJSONArray("list");
        List<DramaModels.VideoItem> shown = items();
        assertEquals(found.length(), shown.size());
        for (int i = 0; i < found.length(); i++) assertEquals(found.getJSONObject(i).getString("title"), shown.get(i).name);

        int before = shown.size();
        grid.scrollBy(0, 100000);
        waitFor(() -> !(Boolean) field(list, "isLoading"));
        Set<String> ids = new HashSet<>();
        for (DramaModels.VideoItem item : items()) ids.add(item.book_id);
        assertTrue(items().size() > before);
        assertEquals(items().size(), ids.size());
    }

    @Test
    public void aTapOpensTheEpisodeSheetAndTheChosenEpisodePlaysInTheFeed() throws Exception {
        // With every drama seen the feed stays empty, so the tapped one is new to it.
        openList(catalogue());
        VideoFeedFragment feed = fragment(VideoFeedFragment.class);
        DramaModels.VideoItem drama = items().get(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        View sheet = episodeSheetWith("第2集");
        assertNotNull(findText(sheet, ask("id=" + drama.book_id).getString("title")));
        findText(sheet, "第2集").performClick();

        String url = playList(drama.book_id).getJSONObject(1).getString("video_url");
        ViewPager2 feedPager = find(feed.getView(), ViewPager2.class);
        waitFor(() -> url.equals(urlOf(playerAt(feedPager, 0))));
        assertNotNull(findText(playerAt(feedPager, 0), drama.name));
        assertEquals(0, SimpleVideoPlayer.ACTIVE_POSITION);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EpisodeBottomSheet"));

        // Now in the feed, on the current page: another episode replaces the one it plays.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        findText(episodeSheetWith("第3集"), "第3集").performClick();
        String third = playList(drama.book_id).getJSONObject(2).getString("video_url");
        waitFor(() -> third.equals(urlOf(playerAt(feedPager, 0))));
        assertEquals(1, ((List<?>) field(feed, "videoList")).size());
    }

    @Test
    public void leavingBeforeTheEpisodesArriveShowsNoSheet() throws Exception {
        openList(Collections.emptyList());
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        controller.pause().stop().destroy();
        View loading = (View) field(list, "loadingContainer");
        waitFor(() -> loading.getVisibility() == View.GONE);
    }
}
