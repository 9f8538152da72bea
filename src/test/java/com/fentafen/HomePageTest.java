/*
 * Tests the home page's site switching in Robolectric against the local server and configs set in
 * the tests. Each test hosts HomePage in a bare activity, switches site through the top bar's
 * sheet with chooseSite, and polls with pump until the wanted lists or texts are on screen. It
 * then checks the lists found by lists, the saved site key and the intents a tap starts. pump,
 * lists, host and chooseSite are also used by CategoryPageTest.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.tvbox.TvBoxConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @BeforeClass
    public static void server() {
        stubs.StandInServer.startOnce();
    }

    /** Lets workers finish and the main looper (and its clock) run until done holds. */
    static void pump(BooleanSupplier done) throws InterruptedException {
        // Neither fails nor reports a timeout: after at most 300 rounds of 30 ms real sleep and 30
        // ms of main-looper time it just returns, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** The shown lists with an adapter, in screen order: banners, 热门精选, the third section, then per-category sections. */
    static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        // A hidden view is skipped with all it holds, and the walk is depth first in child order,
        // so the result follows the order of the view tree.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static HomePage host(AppCompatActivity activity) {
        // Theme.init runs before the page is constructed.
        Theme.init(activity);
        HomePage home = new HomePage(activity);
        activity.setContentView(home.getView());
        return home;
    }

    /** Taps the top bar's site button and the named card in the sheet it opens. */
    static void chooseSite(HomePage home, String name) {
        // The button is reached by position: the page root's second child is the top bar, whose
        // second child holds the button as its first child, so a change in that layout breaks this
        // lookup.
        ViewGroup topBar = (ViewGroup) ((ViewGroup) home.getView()).getChildAt(1);
        ((ViewGroup) topBar.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The card's clickable view is two parents above its name text.
        TextView card = MainActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        assertNotNull(name, card);
        ((View) card.getParent().getParent()).performClick();
    }

    @Test
    public void aSiteChosenInTheSwitchSheetFillsTheSectionsAndATapSearchesTheTitle() throws Exception {
        SearchActivityTest.loadStandInConfig();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomePage home = host(activity);
        View root = home.getView();
        // Two lists mark that the default feeds have loaded before the switch.
        pump(() -> lists(root, new ArrayList<>()).size() >= 2);

        chooseSite(home, "本地影视");
        pump(() -> MainActivityTest.findText(root, "最近更新") != null);
        // The choice is saved in home_prefs and also held as the page's current site key.
        assertEquals("local_json", activity.getSharedPreferences("home_prefs", Context.MODE_PRIVATE).getString("home_selected_site_key", ""));
        assertEquals("local_json", HomePage.getCurrentActiveSiteKey());

        // The site's home list: 8 banners, the rest in the carousel, all of it under 最近更新, and
        // one section per first type name held by at least 3 titles.
        JSONArray list = new JSONObject(TvBoxConfig.getInstance().getCSP(TvBoxConfig.getInstance().getSiteMap().get("local_json"))
                .homeContent(true)).getJSONArray("list");
        List<String> sections = new ArrayList<>();
        // A type counts as a section when at least 3 items share it, and types keep first-seen
        // order: A, A, B, A, B, B, C gives [A, B].
        for (int i = 0; i < list.length(); i++) {
            String type = list.getJSONObject(i).getString("type_name");
            int n = 0;
            for (int j = 0; j < list.length(); j++) n += type.equals(list.getJSONObject(j).getString("type_name")) ? 1 : 0;
            if (n >= 3 && !sections.contains(type)) sections.add(type);
        }
        List<RecyclerView> shown = lists(root, new ArrayList<>());
        // Banners, carousel and 最近更新 come first, holding 8, list length minus 8, and the whole
        // list.
        assertEquals(3 + sections.size(), shown.size());
        assertEquals(8, shown.get(0).getAdapter().getItemCount());
        assertEquals(list.length() - 8, shown.get(1).getAdapter().getItemCount());
        assertEquals(list.length(), shown.get(2).getAdapter().getItemCount());
        String first = sections.get(0);
        assertNotNull(MainActivityTest.findText(root, first));

        // The first section list is laid out so its first card exists; tapping it searches that
        // card's first text.
        RecyclerView section = shown.get(3);
        section.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        section.layout(0, 0, 1080, 800);
        View card = section.getChildAt(0);
        String title = SearchActivityTest.texts(card, new ArrayList<>()).get(0);
        card.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(title, search.getStringExtra("auto_search"));

        // 默认还原 brings the default anime feed back under its own title.
        chooseSite(home, "默认还原");
        // The default feed's own title marks that it is back.
        pump(() -> MainActivityTest.findText(root, "今日更新动漫") != null);
        assertNull(MainActivityTest.findText(root, "最近更新"));
        // Restoring the default leaves the site key empty.
        assertEquals("", HomePage.getCurrentActiveSiteKey());
        home.release();
    }

    @Test
    public void aSavedSiteWaitsForTheSpiderJarBeforeLoading() throws Exception {
        SearchActivityTest.loadStandInConfig();
        TvBoxConfig config = TvBoxConfig.getInstance();
        // With the jar state reset, the saved local_xml site cannot load its spider yet.
        config.resetJarState();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The saved choice is committed before HomePage is built so the page starts on it.
        activity.getSharedPreferences("home_prefs", Context.MODE_PRIVATE).edit().putString("home_selected_site_key", "local_xml").commit();
        HomePage home = host(activity);
        View root = home.getView();

        // Neither the site nor the default feeds load while the jar is missing.
        for (int i = 0; i < 20; i++) {
            // Two seconds of main-looper time over 20 rounds, after which nothing may be shown.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(lists(root, new ArrayList<>()).isEmpty());

        CountDownLatch jar = new CountDownLatch(1);
        // onError does not release the latch, so a failed jar load fails the 15 s wait.
        config.loadJarAsync(true, new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { jar.countDown(); }
            @Override public void onError(String message) { }
        });
        assertTrue(jar.await(15, TimeUnit.SECONDS));
        // Once the jar is in, the saved site loads with no further choice.
        pump(() -> MainActivityTest.findText(root, "最近更新") != null);
        assertEquals("local_xml", HomePage.getCurrentActiveSiteKey());
        assertEquals(8, lists(root, new ArrayList<>()).get(0).getAdapter().getItemCount());
        home.release();
    }

    @Test
    public void aSiteWithNoHomeListFallsBackToTheDefaultFeedsButStaysChosen() throws Exception {
        // A one-site config whose site has no home list to give.
        TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).parseConfig(
                "{\"sites\":[{\"key\":\"gone\",\"name\":\"失效站\",\"type\":1,\"api\":\"http://127.0.0.1/cms/gone.php\"}]}");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomePage home = host(activity);
        View root = home.getView();
        pump(() -> lists(root, new ArrayList<>()).size() >= 2);

        chooseSite(home, "失效站");
        // pump does not assert, so the toast is checked again after it.
        pump(() -> "该站点暂无首页数据，已切换默认".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该站点暂无首页数据，已切换默认", ShadowToast.getTextOfLatestToast());
        pump(() -> lists(root, new ArrayList<>()).size() >= 2);
        assertEquals(8, lists(root, new ArrayList<>()).get(0).getAdapter().getItemCount());
        assertNull(MainActivityTest.findText(root, "最近更新"));
        // The default feeds are back, but the saved key stays gone.
        assertEquals("gone", activity.getSharedPreferences("home_prefs", Context.MODE_PRIVATE).getString("home_selected_site_key", ""));
        home.release();
    }
}
