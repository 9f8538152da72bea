package com.fentafen.drama;

import static com.fentafen.MainActivityTest.find;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Test helpers for the short-drama tests: waiting, view lookup, and direct asks of the drama host. */
final class DramaTestSupport {
    static final String HOST = "https://api.icofun.cn/API/qimao_duanju.php";

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** The player shown on page pos of a vertical pager, or null if that page is not built. */
    static SimpleVideoPlayer playerAt(ViewPager2 pager, int pos) {
        RecyclerView.ViewHolder h = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pos);
        return h == null ? null : find(h.itemView, SimpleVideoPlayer.class);
    }

    static String urlOf(SimpleVideoPlayer player) {
        return player == null ? null : (String) field(player, "mCachedUrl");
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject ask(String query) throws Exception {
        stubs.StandInServer.startOnce();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(HOST + "?" + query).build()).execute()) {
            return new JSONObject(r.body().string()).getJSONObject("data");
        }
    }

    /** Every drama on the host, most popular first. */
    static List<JSONObject> catalogue() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONObject first = ask("name=&page=1");
        for (int page = 1; all.size() < first.getInt("total"); page++) {
            JSONArray list = ask("name=&page=" + page).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) all.add(list.getJSONObject(i));
        }
        return all;
    }

    /** Starts the process-wide recommendation engine afresh, with the given dramas already seen. */
    static void freshEngine(List<JSONObject> seen) throws Exception {
        Field f = DramaRecommendationEngine.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        for (JSONObject d : seen) DramaRecommendationEngine.getInstance().markAsSeen(String.valueOf(d.getInt("id")));
    }

    /** The drama's play list, as the host gives it. */
    static JSONArray playList(String bookId) throws Exception {
        return ask("id=" + bookId).getJSONArray("play_list");
    }
}
