package com.fentafen.tvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.catvod.crawler.AbsJsonSpider;
import com.github.catvod.crawler.AbsXmlSpider;
import com.github.catvod.crawler.Spider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// 内置的type 1 (JSON) / type 0 (XML) 站点spider，对替身服务器上的视频CMS接口逐个调用
@RunWith(RobolectricTestRunner.class)
public class CmsSpiderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        stubs.StandInServer.startOnce();
    }

    // 替身服务器的TVBox配置，按用户填入配置地址的同一路径加载
    private static TvBoxConfig config() throws Exception {
        TvBoxConfig config = TvBoxConfig.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch done = new CountDownLatch(1);
        config.loadConfigAsync("http://127.0.0.1/tvbox/config.json", new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(String message) { done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return config;
    }

    @Test
    public void jsonSiteAnswersEveryCall() throws Exception {
        checkSite("local_json", AbsJsonSpider.class);
    }

    @Test
    public void xmlSiteAnswersEveryCall() throws Exception {
        checkSite("local_xml", AbsXmlSpider.class);
    }

    @Test
    public void pageUrlsGoToTheSitesPlayerUrl() throws Exception {
        TvBoxSite site = new TvBoxSite();
        site.key = "jx";
        site.type = 1;
        site.api = "http://127.0.0.1/cms/json/api.php";
        site.playerUrl = "http://127.0.0.1/jx/?url=";
        Spider spider = TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).getCSP(site);
        JSONObject play = new JSONObject(spider.playerContent("line1", "https://v.example/play/1.html", new ArrayList<>()));
        assertEquals(1, play.getInt("parse"));
        assertEquals("http://127.0.0.1/jx/?url=", play.getString("playUrl"));
        assertEquals("https://v.example/play/1.html", play.getString("url"));
    }

    private void checkSite(String key, Class<?> expected) throws Exception {
        TvBoxConfig config = config();
        Spider spider = config.getCSP(config.getSiteMap().get(key));
        assertEquals(expected, spider.getClass());

        JSONObject home = new JSONObject(spider.homeContent(true));
        JSONObject cls = home.getJSONArray("class").getJSONObject(0);
        String typeId = cls.getString("type_id");
        assertTrue(home.getJSONObject("filters").getJSONArray(typeId).length() > 0);
        assertTrue(home.getJSONArray("list").getJSONObject(0).getString("vod_pic").startsWith("http"));

        JSONObject page1 = new JSONObject(spider.categoryContent(typeId, "1", true, new HashMap<>()));
        JSONObject first = page1.getJSONArray("list").getJSONObject(0);
        JSONObject byName = new JSONObject(spider.categoryContent(cls.getString("type_name"), "1", true, new HashMap<>()));
        assertEquals(first.getString("vod_id"), byName.getJSONArray("list").getJSONObject(0).getString("vod_id"));
        assertEquals(2, new JSONObject(spider.categoryContent(typeId, "2", true, new HashMap<>())).getInt("page"));
        JSONObject row = home.getJSONObject("filters").getJSONArray(typeId).getJSONObject(0);
        if ("t".equals(row.getString("key"))) {
            HashMap<String, String> extend = new HashMap<>();
            extend.put("t", row.getJSONArray("value").getJSONObject(1).getString("v"));
            JSONArray sub = new JSONObject(spider.categoryContent(typeId, "1", true, extend)).getJSONArray("list");
            assertTrue(sub.length() > 0);
            for (int i = 0; i < sub.length(); i++) assertEquals(extend.get("t"), sub.getJSONObject(i).getString("type_id"));
        }

        String vodId = first.getString("vod_id");
        JSONObject detail = new JSONObject(spider.detailContent(Collections.singletonList(vodId)))
                .getJSONArray("list").getJSONObject(0);
        assertEquals(vodId, detail.getString("vod_id"));
        String line = detail.getString("vod_play_from").split("\\$\\$\\$")[0];
        String episodeUrl = detail.getString("vod_play_url").split("\\$\\$\\$")[0].split("#")[0].split("\\$", 2)[1];

        JSONArray found = new JSONObject(spider.searchContent(detail.getString("vod_name"), false)).getJSONArray("list");
        boolean hit = false;
        for (int i = 0; i < found.length(); i++) hit |= vodId.equals(found.getJSONObject(i).getString("vod_id"));
        assertTrue(hit);

        JSONObject play = new JSONObject(spider.playerContent(line, episodeUrl, new ArrayList<>()));
        assertEquals(episodeUrl, play.getString("url"));
        assertEquals(0, play.getInt("parse"));
    }
}
