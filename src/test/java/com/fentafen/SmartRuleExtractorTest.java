/*
 * Tests of SmartRuleExtractor, which derives scraping rules from a page's URL and raw HTML. The
 * rules are CSS selectors, optionally followed by @ and an attribute name or text. The cases are a
 * result list in stui markup, a tabbed detail page in hl markup, and a page with nothing to match,
 * for which fixed defaults come back.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartRuleExtractorTest {

    // A MacCMS search result page (stui template): search form, result list, covers, remarks.
    private static final String SEARCH_PAGE = "<html><head><title>影视站 - 搜索结果</title></head><body>"
            + "<form action=\"/index.php/vod/search.html\" method=\"get\"><input type=\"text\" name=\"wd\"><button type=\"submit\">搜索</button></form>"
            + "<ul class=\"stui-vodlist clearfix\">"
            + item(1, "流浪地球", "HD") + item(2, "三体", "更新至12集") + item(3, "长安十二时辰", "全48集")
            + "</ul></body></html>";

    /**
     * Thumb and title both link to /vod/<id>.html. The real cover sits in data-original while src
     * holds a loading image, and the remark is in .pic-text.
     */
    private static String item(int id, String name, String remark) {
        return "<li><a class=\"stui-vodlist__thumb\" href=\"/vod/" + id + ".html\" title=\"" + name + "\">"
                + "<img class=\"lazy\" data-original=\"/cover/" + id + ".png\" src=\"/img/load.gif\">"
                + "<span class=\"pic-text\">" + remark + "</span></a>"
                + "<h4 class=\"title\"><a href=\"/vod/" + id + ".html\">" + name + "</a></h4></li>";
    }

    // A MacCMS detail page (conch template): two lines, each with its episode list.
    private static final String DETAIL_PAGE = "<html><body><h2>三体</h2>"
            + "<div class=\"hl-plays-from hl-tabs\"><a class=\"hl-tabs-btn active\">线路一</a><a class=\"hl-tabs-btn\">线路二</a></div>"
            + "<div class=\"hl-tabs-box\" style=\"display: block;\"><ul class=\"hl-plays-list\">"
            + "<li><a href=\"/play/2-1-1.html\">第1集</a></li><li><a href=\"/play/2-1-2.html\">第2集</a></li></ul></div>"
            + "<div class=\"hl-tabs-box\" style=\"display: none;\"><ul class=\"hl-plays-list\">"
            + "<li><a href=\"/play/2-2-1.html\">第1集</a></li></ul></div></body></html>";

    @Test
    public void searchPageGivesListNameLinkAndCoverRules() {
        // ruleName keeps the part of the title before " - ", and the keyword 三 in the wd parameter
        // is replaced by {key}.
        SmartRuleExtractor.ExtractResult r = SmartRuleExtractor.extractSearchRules("http://127.0.0.1/index.php/vod/search.html?wd=三", SEARCH_PAGE);
        assertEquals("影视站", r.ruleName);
        assertEquals("http://127.0.0.1/index.php/vod/search.html?wd={key}", r.searchUrl);
        assertEquals(".stui-vodlist > li", r.listRule);
        assertEquals("h4.title@text", r.nameRule);
        assertEquals("a.stui-vodlist__thumb@href", r.detailUrlRule);
        // The cover rule must read data-original, not src, which only holds /img/load.gif.
        assertEquals("img.lazy@data-original", r.picRule);
        assertEquals(".pic-text@text", r.statusRule);
    }

    @Test
    public void detailPageGivesLineAndEpisodeRules() {
        SmartRuleExtractor.ExtractResult r = SmartRuleExtractor.extractDetailRules("http://127.0.0.1/vod/2.html", DETAIL_PAGE);
        // Lines are the .hl-tabs-btn links. Each .hl-tabs-box holds one line's episodes, two and
        // one here, and episode URLs are read from href.
        assertEquals(".hl-plays-from .hl-tabs-btn", r.lineListRule);
        assertEquals("@text", r.lineNameRule);
        assertEquals(".hl-tabs-box", r.episodeContainerRule);
        assertEquals(".hl-plays-list li a", r.episodeListRule);
        assertEquals("@href", r.episodeUrlRule);
    }

    @Test
    public void pageWithNothingToMatchFallsBackToDefaults() {
        // With no form, list or tabs, searchUrl falls back to a fixed path on the page's origin,
        // keeping port 8080. The list and episode rules fall back to broad href-contains
        // selectors, and lineListRule is empty.
        String html = "<html><body><p>站点维护中</p></body></html>";
        SmartRuleExtractor.ExtractResult s = SmartRuleExtractor.extractSearchRules("http://127.0.0.1:8080/", html);
        assertEquals("http://127.0.0.1:8080/vodsearch/-------------.html?wd={key}", s.searchUrl);
        assertEquals("a[href*=/vod/], a[href*=/video/], a[href*=/movie/], .item, .video-item", s.listRule);
        assertEquals("a@text", s.nameRule);
        SmartRuleExtractor.ExtractResult d = SmartRuleExtractor.extractDetailRules("http://127.0.0.1:8080/", html);
        assertEquals("", d.lineListRule);
        assertEquals("a[href*=/vod/], a[href*=/play/], a[href*=/on-air/]", d.episodeListRule);
    }
}
