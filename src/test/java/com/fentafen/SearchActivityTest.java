/*
 * Robolectric tests of SearchActivity, which searches the sites held by the TvBoxConfig singleton.
 * The class starts stubs.StandInServer once. loadStandInConfig loads the config from it and blocks
 * until a callback fires. settle polls the result list and lays it out so its rows become
 * children, and texts flattens the TextView strings of a subtree in tree order. One test runs an
 * automatic search from an intent extra and opens a hit; the other checks the refusals for a blank
 * keyword and for a config parsed from an empty object.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.tvbox.TvBoxConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        stubs.StandInServer.startOnce();
    }

    static void loadStandInConfig() throws Exception {
        // Success and error both release the latch, so this only waits for the load to end; a
        // failed load shows up later as failing assertions. If neither callback comes within 15 s,
        // the test fails here.
        CountDownLatch done = new CountDownLatch(1);
        TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).loadConfigAsync("http://127.0.0.1/tvbox/config.json",
                new TvBoxConfig.LoadConfigCallback() {
                    @Override public void onSuccess() { done.countDown(); }
                    @Override public void onError(String message) { done.countDown(); }
                });
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** Lets the site searches finish and their posts run. */
    static void settle(RecyclerView list, int rows) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, until the adapter holds rows items, then
        // waits 200 ms more for late posts. The measure and layout at 1080×6000 make the
        // RecyclerView bind its rows, since it has no child views before layout.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    static List<String> texts(View v, List<String> out) {
        // Pre-order, so within a row the title comes before the line under it.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void autoSearchListsEachSitesHitsAndATapOpensPlay() throws Exception {
        loadStandInConfig();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("auto_search", "星");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = MainActivityTest.find(activity.getWindow().getDecorView(), RecyclerView.class);
        settle(list, 4);

        // Two sites (JSON and XML) each hold 星际归途 and 星火少年.
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        // Each row's texts are joined with |, giving one string per row such as 星火少年|本地影视XML ·
        // 更新至第12话.
        for (int i = 0; i < list.getChildCount(); i++) shown.add(String.join("|", texts(list.getChildAt(i), new ArrayList<>())));
        assertTrue(shown.toString(), shown.contains("星火少年|本地影视XML · 更新至第12话"));
        assertTrue(shown.toString(), shown.contains("星际归途|本地影视 · HD"));

        // Opening the XML site's 星火少年 must start PlayActivity in tvbox mode, with vod_id 301 as
        // detailUrl, local_xml as sourceName and the whole list item as JSON.
        list.getChildAt(shown.indexOf("星火少年|本地影视XML · 更新至第12话")).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("tvbox", play.getStringExtra("playMode"));
        assertEquals("301", play.getStringExtra("detailUrl"));
        assertEquals("local_xml", play.getStringExtra("sourceName"));
        assertEquals("星火少年", play.getStringExtra("title"));
        assertTrue(play.getStringExtra("cover").startsWith("http://127.0.0.1/"));
        assertEquals("更新至第12话", play.getStringExtra("note"));
        assertEquals("301", new JSONObject(play.getStringExtra("listItemJson")).getString("vod_id"));
    }

    @Test
    public void emptyKeywordAndMissingConfigAreRefused() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TextView box = MainActivityTest.find(root, android.widget.EditText.class);
        // Three spaces count as an empty keyword; the search is fired through the IME search
        // action on the box.
        box.setText("   ");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());

        // An empty JSON object leaves no config loaded, so a real keyword is refused too, and the
        // message also appears in the page's views, not only as a toast.
        TvBoxConfig.getInstance(activity).parseConfig("{}");
        box.setText("星");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("未加载TVBox配置，请先在「我的」中设置配置地址", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(root, new ArrayList<>()).contains("未加载TVBox配置，请先在「我的」中设置配置地址"));
    }
}
