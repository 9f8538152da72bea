/*
 * Drives the category page in Robolectric against a local HTTP server and spiders built in the
 * tests, checking paging on scroll, filters, channel switches, the back-to-top button, cloud-drive
 * folders and where a tapped item leads. Each test builds a bare AppCompatActivity and hosts the
 * page, either after a HomePage when the site must be switched or with a spider cached for a
 * one-site config. It then waits with HomePageTest.pump until the grid's adapter holds the
 * expected count. The grid is measured and laid out by hand before each read or tap so its item
 * views exist as children. A tapped item is checked through the Intent the activity would start.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.tvbox.TvBoxConfig;
import com.github.catvod.crawler.Spider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CategoryPageTest {

    // The catalogue's films: one full page of 20 and a second page of 2.
    private static final int FILMS = 22;

    @BeforeClass
    public static void server() {
        stubs.StandInServer.startOnce();
    }

    /** As MainActivity joins them: the home page first, then the category page. */
    private static CategoryPage host(AppCompatActivity activity, HomePage[] home) {
        // The HomePage is built first, which also runs Theme.init, and its view is then replaced
        // as content by the category page; the array slot hands the HomePage back so callers can
        // switch its site and release it.
        home[0] = HomePageTest.host(activity);
        CategoryPage page = new CategoryPage(activity);
        activity.setContentView(page.getView());
        return page;
    }

    /** The stand-in config loaded and Home switched to its JSON site, whose filters have shown. */
    private static CategoryPage onLocalSite(AppCompatActivity activity, HomePage[] home) throws Exception {
        // The default lists reach their first 20 items before the site is switched, so the switch
        // starts from a settled page; 一周内 showing in the grid marks that the chosen site's filter
        // row has been built.
        SearchActivityTest.loadStandInConfig();
        CategoryPage page = host(activity, home);
        awaitItems(page, 20);
        HomePageTest.chooseSite(home[0], "本地影视");
        HomePageTest.pump(() -> MainActivityTest.findText(grid(page, 6000), "一周内") != null);
        return page;
    }

    /** A type-3 site whose spider is the given one, as its jar would give it, chosen on a fresh category page. */
    private static CategoryPage onPluginSite(AppCompatActivity activity, String key, Spider spider) {
        // Replaces the config with a single type-3 site; with key plug the JSON is
        // {"sites":[{"key":"plug","name":"plug","type":3,"api":"csp_plug"}]}. The spider is put
        // into the jar loader's cache under that key, so no jar has to be fetched, and
        // onSiteSwitched is called directly with no HomePage involved.
        TvBoxConfig config = TvBoxConfig.getInstance(RuntimeEnvironment.getApplication());
        config.parseConfig("{\"sites\":[{\"key\":\"" + key + "\",\"name\":\"" + key + "\",\"type\":3,\"api\":\"csp_" + key + "\"}]}");
        config.getJarLoader().cacheSpider(key, spider);
        // Theme.init runs before the page is constructed, as in HomePageTest.host.
        Theme.init(activity);
        CategoryPage page = new CategoryPage(activity);
        activity.setContentView(page.getView());
        page.onSiteSwitched(key);
        return page;
    }

    /**
     * Lays the grid out at 1080 px wide and the given height so its item views exist as children:
     * 6000 lays out many rows at once, while 600 keeps the list short enough that scrollBy moves
     * it to the end.
     */
    private static RecyclerView grid(CategoryPage page, int height) {
        RecyclerView rv = MainActivityTest.find(page.getView(), RecyclerView.class);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        return rv;
    }

    private static void awaitItems(CategoryPage page, int videos) throws InterruptedException {
        // The adapter holds one item beyond the videos, at position 0, where the tests find the
        // filter texts and the breadcrumb row, so 20 videos means 21 items. pump gives up silently
        // after its rounds, and the assertion then reports the count actually reached.
        HomePageTest.pump(() -> grid(page, 6000).getAdapter().getItemCount() == videos + 1);
        assertEquals(videos + 1, grid(page, 6000).getAdapter().getItemCount());
    }

    private static List<String> titles(CategoryPage page) {
        RecyclerView rv = grid(page, 6000);
        List<String> out = new ArrayList<>();
        // Child 0 is the header row and is skipped; each later child contributes the first text
        // found in it, its title. Only laid-out children are read, which is why the grid is laid
        // out at 6000 px first.
        for (int i = 1; i < rv.getChildCount(); i++) out.add(SearchActivityTest.texts(rv.getChildAt(i), new ArrayList<>()).get(0));
        return out;
    }

    private static void tap(CategoryPage page, String text) {
        // Laying out first makes the header and items exist as views, so findText can reach filter
        // values and channel names inside the grid.
        grid(page, 6000);
        MainActivityTest.findText(page.getView(), text).performClick();
    }

    @Test
    public void defaultListsFollowTheFiltersPageOnScrollAndATapSearches() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CategoryPage page = host(activity, new HomePage[1]);
        awaitItems(page, 20);
        // Scrolling far past the end of a 600 px grid asks for the next page: 20 on the first page
        // plus 2 on the second gives FILMS, 22.
        grid(page, 600).scrollBy(0, 100000);
        awaitItems(page, FILMS);

        // Picking the area value 日本 reloads from page one with the 2 films that match.
        tap(page, "日本");
        awaitItems(page, 2);
        assertEquals(Arrays.asList("深海迷踪", "月面基地"), titles(page));
        // Another channel starts again from its own first values: no area.
        tap(page, "电视剧");
        awaitItems(page, 4);
        assertEquals("山河故人记", titles(page).get(0));

        // On the default lists a tapped item opens SearchActivity with its title as auto_search
        // rather than playing it.
        grid(page, 6000).getChildAt(1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("山河故人记", search.getStringExtra("auto_search"));
    }

    @Test
    public void siteCategoriesFilterPageGoBackToTopAndPlay() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomePage[] home = new HomePage[1];
        CategoryPage page = onLocalSite(activity, home);

        tap(page, "电影");
        // Waiting until 城市微光 is gone shows the 电影 list has replaced the earlier one, since a count
        // of 20 alone cannot tell the two lists apart.
        HomePageTest.pump(() -> !titles(page).contains("城市微光"));
        awaitItems(page, 20);
        RecyclerView rv = grid(page, 600);
        rv.scrollBy(0, 100000);
        // The back-to-top button is visible once the grid has scrolled away from the top; after a
        // tap and a fresh layout the first visible item is position 0 and the button is hidden
        // again.
        FloatingActionButton top = MainActivityTest.find(page.getView(), FloatingActionButton.class);
        assertEquals(View.VISIBLE, top.getVisibility());
        awaitItems(page, FILMS);
        top.performClick();
        grid(page, 600);
        assertEquals(0, ((GridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(View.GONE, top.getVisibility());

        // Filtering 科幻片 leaves 7 films; on a site a tap opens PlayActivity in tvbox mode with the
        // site key as sourceName, the title, and the tapped item's JSON, checked here by its
        // type_id.
        tap(page, "科幻片");
        awaitItems(page, 7);
        grid(page, 6000).getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("tvbox", play.getStringExtra("playMode"));
        assertEquals("local_json", play.getStringExtra("sourceName"));
        assertEquals(titles(page).get(0), play.getStringExtra("title"));
        assertEquals("7", new JSONObject(play.getStringExtra("listItemJson")).getString("type_id"));
        // Releases the HomePage the test hosted.
        home[0].release();
    }

    @Test
    public void anotherSiteDoesNotInheritTheLastSitesFilter() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomePage[] home = new HomePage[1];
        CategoryPage page = onLocalSite(activity, home);
        // A filter is set on the JSON site first; after switching to the XML site the page must
        // show that site's unfiltered first category, 20 films, not a filtered list.
        tap(page, "科幻片");
        awaitItems(page, 7);

        // The XML site names its categories in the config; its first, 电影, lists all films.
        HomePageTest.chooseSite(home[0], "本地影视XML");
        awaitItems(page, 20);
        home[0].release();
    }

    // A plugin whose categories list nothing: its home list fills the first page only, so paging ends there.
    @Test
    public void aPluginsHomeListStandsInForTheFirstPageOnly() throws Exception {
        StringBuilder list = new StringBuilder();
        // Builds 20 items with a comma before each but the first, e.g.
        // {"vod_id":"0","vod_name":"片0"},{"vod_id":"1","vod_name":"片1"}.
        for (int i = 0; i < 20; i++) list.append(i > 0 ? "," : "").append("{\"vod_id\":\"").append(i).append("\",\"vod_name\":\"片").append(i).append("\"}");
        // Records each page number the spider is asked for; a CopyOnWriteArrayList lets pump's
        // check on the test thread read it while the spider adds from whatever thread calls it.
        List<String> pages = new CopyOnWriteArrayList<>();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CategoryPage page = onPluginSite(activity, "plug", new Spider() {
            @Override public String homeContent(boolean filter) {
                return "{\"class\":[{\"type_id\":\"1\",\"type_name\":\"电影\"}],\"list\":[" + list + "]}";
            }

            @Override public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
                pages.add(pg);
                return "{\"list\":[]}";
            }
        });
        // With every categoryContent answer empty, the 20 shown can only come from the home list.
        awaitItems(page, 20);

        // Scrolling to the end asks for page 2, not page 1 again, and its empty answer leaves the
        // count at 20.
        grid(page, 600).scrollBy(0, 100000);
        HomePageTest.pump(() -> pages.contains("2"));
        awaitItems(page, 20);
    }

    @Test
    public void aCloudDriveFolderOpensWithABreadcrumbAndGoesBack() throws Exception {
        HashMap<String, String> drive = new HashMap<>();
        // A two-level drive keyed by folder id: the root holds one folder and one file, and the
        // folder holds one file.
        drive.put("wodepan/", "[{\"vod_id\":\"wodepan/电影######1\",\"vod_name\":\"电影\",\"vod_tag\":\"folder\"},"
                + "{\"vod_id\":\"wodepan/说明.mp4\",\"vod_name\":\"说明.mp4\",\"vod_tag\":\"file\"}]");
        drive.put("wodepan/电影", "[{\"vod_id\":\"wodepan/电影/甲.mp4\",\"vod_name\":\"甲.mp4\",\"vod_tag\":\"file\"}]");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A cloud-drive spider as a site's jar would give it (the stand-in CMS sites have no folders).
        CategoryPage page = onPluginSite(activity, "pan", new Spider() {
            @Override public String homeContent(boolean filter) {
                return "{\"class\":[{\"type_id\":\"wodepan/\",\"type_name\":\"我的网盘\"}]}";
            }

            @Override public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
                // Only page 1 of a known id has entries; any other id or page answers an empty
                // list, so paging stops after the first page.
                return "{\"list\":" + ("1".equals(pg) && drive.containsKey(tid) ? drive.get(tid) : "[]") + "}";
            }
        });
        awaitItems(page, 2);

        // Child 1 is the folder; opening it must show exactly one item, which only the wodepan/电影
        // entry gives, and a breadcrumb row naming 电影 appears in the header.
        grid(page, 6000).getChildAt(1).performClick();
        awaitItems(page, 1);
        HorizontalScrollView crumbs = MainActivityTest.find(grid(page, 6000), HorizontalScrollView.class);
        assertEquals(View.VISIBLE, crumbs.getVisibility());
        assertTrue(MainActivityTest.findText(crumbs, "电影") != null);
        // A file opens PlayActivity with its vod_id as detailUrl and the site key as sourceName.
        grid(page, 6000).getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("wodepan/电影/甲.mp4", play.getStringExtra("detailUrl"));
        assertEquals("pan", play.getStringExtra("sourceName"));

        ((ViewGroup) crumbs.getChildAt(0)).getChildAt(0).performClick();
        // The first crumb leads back to the root; titles are read right after the tap with no
        // pump, so the root listing must be back at once and the breadcrumb row hidden.
        assertEquals(Arrays.asList("电影", "说明.mp4"), titles(page));
        assertEquals(View.GONE, crumbs.getVisibility());
    }
}
