/*
 * Robolectric test for XunGengBottomSheet. The sheet searches every searchable TvBox site for a
 * title, lists one hit per site, and starts PlayActivity for the row tapped. The config is parsed
 * into the TvBoxConfig singleton first, and the sheet is then shown on a plain AppCompatActivity.
 * The rows are read back as joined text so their order and labels can be checked.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.player.XunGengBottomSheet;
import com.fentafen.tvbox.TvBoxConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XunGengBottomSheetTest {

    // Three sites on the stand-in CMS: the whole catalogue (JSON and XML) and its anime class only.
    private static final String CONFIG = "{\"sites\":["
            + "{\"key\":\"xg_all\",\"name\":\"全站\",\"type\":1,\"api\":\"http://127.0.0.1/cms/json/api.php\",\"searchable\":1},"
            + "{\"key\":\"xg_anime\",\"name\":\"动漫站\",\"type\":1,\"api\":\"http://127.0.0.1/cms/json/api.php?t=3\",\"searchable\":1},"
            + "{\"key\":\"xg_xml\",\"name\":\"XML站\",\"type\":0,\"api\":\"http://127.0.0.1/cms/xml/api.php\",\"searchable\":1},"
            + "{\"key\":\"xg_off\",\"name\":\"不可搜\",\"type\":1,\"api\":\"http://127.0.0.1/cms/json/api.php\",\"searchable\":0}]}";

    /**
     * The server is started once for the class, because the sheet's searches go to it.
     */
    @BeforeClass
    public static void server() throws Exception {
        stubs.StandInServer.startOnce();
    }

    @Test
    public void listsSourcesByEpisodeCountAndATapPlaysTheChosenOne() throws Exception {
        // Four sites are parsed, but xg_off is not searchable, so only three rows are expected.
        TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).parseConfig(CONFIG);
        // Shown as XunGengBottomSheet.show(PlayActivity, title) does, on a plain host.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("title", "星");
        XunGengBottomSheet shown = new XunGengBottomSheet();
        shown.setArguments(args);
        shown.show(activity.getSupportFragmentManager(), "xungeng");
        // Idling commits the show transaction, so the fragment and its dialog exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        XunGengBottomSheet sheet = (XunGengBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("xungeng");
        RecyclerView list = MainActivityTest.find(sheet.getDialog().getWindow().getDecorView(), RecyclerView.class);
        SearchActivityTest.settle(list, 3);

        // First hit per searchable site: 星火少年 (12 episodes) on the anime site, 星际归途 (1) on the others.
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        // Joins each row's texts with "|" into one string that can be compared whole.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join("|", SearchActivityTest.texts(list.getChildAt(i), new ArrayList<>())));
        // The anime site's hit has 12 episodes, more than the others, so it must be first when
        // rows are ordered by episode count.
        assertEquals("星火少年|动漫站 · 12集 (更新至第12话)", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("星际归途|") && rows.get(1).contains(" · 1集"));
        assertTrue(rows.get(2), rows.get(2).startsWith("星际归途|") && rows.get(2).contains(" · 1集"));

        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The detail id, the source name and the play mode all come from the tapped row's site and
        // hit.
        assertEquals("301", play.getStringExtra("detailUrl"));
        assertEquals("动漫站", play.getStringExtra("sourceName"));
        assertEquals("tvbox", play.getStringExtra("playMode"));
        // A new PlayActivity must start for it: SINGLE_TOP would hand the intent to this one,
        // which has no onNewIntent.
        assertEquals(0, play.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP must be set along with the missing SINGLE_TOP, so a new PlayActivity is
        // started.
        assertTrue((play.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap and an idle pass, the sheet is expected to have dismissed itself.
        assertFalse(sheet.isAdded());
    }
}
