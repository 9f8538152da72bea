/*
 * Robolectric test of the drama search path. It searches DramaSearchActivity for a title taken
 * from the host's first page, taps the result, and replays the started intent into
 * EpisodeSwipeActivity. It then checks that page 0 and, after a swipe, page 1 play the host's
 * first and second episode URLs with matching episode labels. Titles and URLs come from direct
 * host queries, so the test holds whatever the host serves.
 */
package com.fentafen.drama;

import static com.fentafen.MainActivityTest.find;
import static com.fentafen.MainActivityTest.findText;
import static com.fentafen.drama.DramaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeSwipeActivityTest {

    @Test
    public void searchFindsATitleAndSwipingChangesEpisode() throws Exception {
        stubs.StandInServer.startOnce();
        JSONArray all = ask("name=&page=1").getJSONArray("list");
        // The last entry of page 1 is used. Its title and id are read from the same object so they
        // match.
        String title = all.getJSONObject(all.length() - 1).getString("title");
        String bookId = String.valueOf(all.getJSONObject(all.length() - 1).getInt("id"));

        DramaSearchActivity search = Robolectric.buildActivity(DramaSearchActivity.class).setup().get();
        EditText input = find(search.getWindow().getDecorView(), EditText.class);
        input.setText(title);
        // The search IME action is what starts the search in the activity.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = find(search.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> findText(results, title) != null);
        ((android.view.View) findText(results, title).getParent().getParent()).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(EpisodeSwipeActivity.class.getName(), intent.getComponent().getClassName());

        // The intent recorded from the search activity is replayed into a real build of
        // EpisodeSwipeActivity.
        EpisodeSwipeActivity swipe = Robolectric.buildActivity(EpisodeSwipeActivity.class, intent).setup().get();
        ViewPager2 pager = find(swipe.getWindow().getDecorView(), ViewPager2.class);
        JSONArray episodes = playList(bookId);
        waitFor(() -> urlOf(playerAt(pager, 0)) != null);
        assertEquals(episodes.getJSONObject(0).getString("video_url"), urlOf(playerAt(pager, 0)));
        // The label is expected to show the episode number and the total taken from the host's
        // play list.
        assertNotNull(findText(playerAt(pager, 0), "第1集 / 共" + episodes.length() + "集"));
        assertEquals(0, SimpleVideoPlayer.ACTIVE_POSITION);

        pager.setCurrentItem(1);
        // The wait needs both the active position and a loaded URL on page 1, because the page may
        // be built before its player is set.
        waitFor(() -> SimpleVideoPlayer.ACTIVE_POSITION == 1 && urlOf(playerAt(pager, 1)) != null);
        assertEquals(episodes.getJSONObject(1).getString("video_url"), urlOf(playerAt(pager, 1)));
        assertNotNull(findText(playerAt(pager, 1), "第2集 / 共" + episodes.length() + "集"));
    }
}
