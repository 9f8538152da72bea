/*
 * Robolectric test of HomePage's default feeds, served by stubs.StandInServer. HomePage is hosted
 * in a bare activity, and the test polls until three adapter-backed RecyclerViews exist. They are
 * checked against stubs/data/catalogue.json: 8 banners, the remaining distinct names in the second
 * list, a non-empty third list, a catalogue name in every laid-out row, and a date label
 * somewhere. home.release() ends the test.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 首页默认数据：www.baofeng.com (http) 与 api.52vmy.cn (https) 经 stubs/hosts 指向替身服务器
@RunWith(RobolectricTestRunner.class)
public class StandInHostsTest {

    @Test
    public void homeDefaultFeedsShowTheCatalogueThroughTheStandInHosts() throws Exception {
        stubs.StandInServer.startOnce();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Theme.init(activity);
        HomePage home = new HomePage(activity);
        activity.setContentView(home.getView());
        List<View> views = new ArrayList<>();
        // Each round collects the whole tree again, sleeps 50 ms for background fetches and
        // advances the main looper by 50 ms so delayed posts run; there are at most 200 rounds.
        for (int i = 0; i < 200 && lists(views, home.getView()).size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Lists come in tree pre-order, so indexes 0, 1 and 2 follow their order in the layout.
        List<RecyclerView> lists = lists(views, home.getView());
        JSONArray videos = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), "UTF-8")).getJSONArray("videos");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < videos.length(); i++) names.add(videos.getJSONObject(i).getString("name"));

        // 8 banners, the rest in 热门精选, then 今日更新动漫
        assertEquals(8, lists.get(0).getAdapter().getItemCount());
        // names is a set, so repeated catalogue names count once. With 20 distinct names, for
        // example, the second list must hold 12.
        assertEquals(names.size() - 8, lists.get(1).getAdapter().getItemCount());
        assertTrue(lists.get(2).getAdapter().getItemCount() > 0);
        // Only rows that exist as child views are checked; each must contain a TextView whose text
        // is a catalogue name.
        for (RecyclerView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<View> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                boolean named = false;
                for (View t : texts) named |= t instanceof TextView && names.contains(((TextView) t).getText().toString());
                assertTrue(named);
            }
        }
        boolean dated = false;
        // A date label is digits, 月, digits, 日; at least one TextView anywhere on the page must
        // match.
        for (View v : views) dated |= v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+月\\d+日");
        assertTrue(dated);
        home.release();
    }

    /**
     * Refills the shared views list with every view under root and returns the RecyclerViews that
     * have an adapter set, skipping those without one.
     */
    private static List<RecyclerView> lists(List<View> views, View root) {
        views.clear();
        collect(root, views);
        List<RecyclerView> lists = new ArrayList<>();
        for (View v : views) if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) lists.add((RecyclerView) v);
        return lists;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
