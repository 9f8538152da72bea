/*
 * Robolectric tests of PlayHistoryWidget, the home-screen widget that lists play history. Each
 * test writes the history JSON file, creates the widget through ShadowAppWidgetManager and
 * inspects the rows inside widget_list_container. The first test checks that only three of four
 * entries are shown, with the most recent as the last child. It also checks that covers are read
 * from a cache file named by the pic URL's hash and that a row click starts PlayActivity with that
 * entry's fields. The second checks that updateWidget broadcasts an update addressed to the widget
 * and that the rows are rebuilt once the main looper idles.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryWidgetTest {

    /**
     * The same history file MinePage reads; removeHistory deletes it and the cover after each
     * test.
     */
    private static final File HISTORY = new File("/storage/emulated/0/CH工具箱/电影/jlww.txt");
    /**
     * The cover's file name is the decimal String.hashCode of the pic URL that entry builds for
     * 三体; the widget must derive the same name to find it.
     */
    private static final File COVER = new File("/storage/emulated/0/CH工具箱/电影/widget_covers/",
            String.valueOf("http://127.0.0.1/cover/三体.png".hashCode()));
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void removeHistory() {
        HISTORY.delete();
        COVER.delete();
    }

    // An entry as PlayActivity.realSave writes it.
    private static JSONObject entry(String name, int episode, long lastExit) throws Exception {
        // Every entry shares the same line, position, duration and source; only name, episode and
        // lastExitTime vary, and pic, detailUrl and realPlayUrl are built from the name.
        return new JSONObject().put("name", name).put("pic", "http://127.0.0.1/cover/" + name + ".png")
                .put("episode", episode).put("lineIndex", 1).put("lineName", "line2").put("pos", 65000).put("dur", 1800000)
                .put("sourceName", "cms_json").put("playMode", "tvbox").put("detailUrl", "id-" + name)
                .put("lastExitTime", lastExit).put("realPlayUrl", "http://127.0.0.1/media/" + name + ".m3u8");
    }

    private static void writeHistory(JSONObject... entries) throws Exception {
        HISTORY.getParentFile().mkdirs();
        JSONArray array = new JSONArray();
        for (JSONObject e : entries) array.put(e);
        // toString(2) writes indented JSON, so the widget's reader must accept newlines and
        // spacing.
        Files.write(HISTORY.toPath(), array.toString(2).getBytes("UTF-8"));
    }

    private ViewGroup rows(int widgetId) {
        // Reads the widget's rendered RemoteViews back as a view tree.
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_list_container);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // covers are decoded for real, as on a device
    public void updateShowsTheLastThreeAndARowOpensItsEntry() throws Exception {
        // File order is not time order: lastExitTime is 100, 400, 300, 200. Keeping the newest
        // three leaves 三体 (400), 长安十二时辰 (300) and 狂飙 (200) and drops 流浪地球 (100).
        writeHistory(entry("流浪地球", 0, 100), entry("三体", 4, 400), entry("长安十二时辰", 2, 300), entry("狂飙", 7, 200));
        // A cover file for 三体 only, named by its pic URL's hash.
        COVER.getParentFile().mkdirs();
        // Any real PNG will do as a cover, so a drawable from the app's resources is copied in
        // under the hashed name.
        Files.copy(new File("src/main/res/drawable/home.png").toPath(), COVER.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int id = widgets.createWidget(PlayHistoryWidget.class, R.layout.widget_play_history);

        ViewGroup rows = rows(id);
        assertEquals(3, rows.getChildCount());
        // The newest entry is added last, so it lies on top of the stack.
        View top = rows.getChildAt(2);
        ImageView cover = top.findViewById(R.id.item_cover);
        // getCreatedFromResId tells a bitmap decoded from the cover file apart from the
        // ic_menu_gallery fallback.
        assertNotEquals(android.R.drawable.ic_menu_gallery, shadowOf(cover.getDrawable()).getCreatedFromResId());
        ImageView noCover = rows.getChildAt(1).findViewById(R.id.item_cover);
        // Child 1 is 长安十二时辰 (300), which has no cover file, so it shows the fallback icon.
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(noCover.getDrawable()).getCreatedFromResId());

        // The row's click starts the activity from the application, so it is read from the app's
        // shadow; pos 65000 becomes seekTo.
        top.findViewById(R.id.item_container).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("三体", started.getStringExtra("title"));
        assertEquals(4, started.getIntExtra("episode", -1));
        assertEquals(65000L, started.getLongExtra("seekTo", -1));
        assertEquals("id-三体", started.getStringExtra("detailUrl"));
        assertEquals("cms_json", started.getStringExtra("sourceName"));
        assertEquals(1, started.getIntExtra("lineIndex", -1));

        // Child 0 holds the oldest of the three kept entries, 狂飙.
        rows.getChildAt(0).findViewById(R.id.item_container).performClick();
        assertEquals("狂飙", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void refreshBroadcastIsAddressedToTheWidgetAndRebuildsIt() throws Exception {
        // The widget starts with one entry, then the file is rewritten with two before
        // updateWidget runs.
        writeHistory(entry("流浪地球", 0, 100));
        int id = widgets.createWidget(PlayHistoryWidget.class, R.layout.widget_play_history);
        assertEquals(1, rows(id).getChildCount());

        writeHistory(entry("流浪地球", 0, 100), entry("三体", 1, 200));
        PlayHistoryWidget.updateWidget(app);

        // The last broadcast must be an APPWIDGET_UPDATE aimed explicitly at PlayHistoryWidget;
        // the rows change only after idling the looper delivers it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(new ComponentName(app, PlayHistoryWidget.class), update.getComponent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, rows(id).getChildCount());
    }
}
