/*
 * Turns one fetched page (its URL and HTML) into CSS-style extraction rules for a video site,
 * either for search listings or for a detail page with play lines and episodes. Each public entry
 * parses the HTML with Jsoup and guesses a page template from class names and text markers. It
 * then runs a chain of detectors, each trying template-specific selectors first and falling back
 * to generic pattern scoring. Rules are "selector@attribute" strings written into one shared
 * ExtractResult. Search detection must run in a fixed order, because the name, detail-link and
 * picture steps all select items with the list rule found first.
 */
package com.fentafen;

import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SmartRuleExtractor {

    /**
     * Mutable holder for every rule. All fields start as empty strings rather than null, so the
     * TextUtils.isEmpty checks and the string concatenation in the detectors never meet a null.
     * Each public entry creates its own instance. The search entry fills only the search-side
     * fields, and the detail entry fills only the line and episode fields.
     */
    public static class ExtractResult {
        /**
         * Site label taken from the page title, or from the domain when the title is empty;
         * neither text method prints it.
         */
        public String ruleName = "";
        public String searchUrl = "";
        public String listRule = "";
        public String nameRule = "";
        public String picRule = "";
        public String descRule = "";
        public String areaRule = "";
        public String actorRule = "";
        public String directorRule = "";
        public String statusRule = "";
        public String yearRule = "";
        public String detailUrlRule = "";
        public String lineListRule = "";
        public String lineNameRule = "";
        public String episodeListRule = "";
        public String episodeNameRule = "";
        public String episodeUrlRule = "";
        /**
         * Selector for the per-line blocks that hold episode links, filled by
         * detectEpisodeContainerRule; it may remain empty when no container qualifies.
         */
        public String episodeContainerRule = "";

        /**
         * Writes a heading, then one "label：value" line for each non-empty search-side field. An
         * extraction that found nothing therefore yields only the heading. Detail-side fields and
         * ruleName are never included here.
         */
        public String toSearchText() {
            StringBuilder sb = new StringBuilder();
            sb.append("搜索规则提取结果：\n\n");
            if (!TextUtils.isEmpty(searchUrl)) sb.append("搜索URL：").append(searchUrl).append("\n");
            if (!TextUtils.isEmpty(listRule)) sb.append("列表规则：").append(listRule).append("\n");
            if (!TextUtils.isEmpty(nameRule)) sb.append("名称规则：").append(nameRule).append("\n");
            if (!TextUtils.isEmpty(picRule)) sb.append("图片规则：").append(picRule).append("\n");
            if (!TextUtils.isEmpty(descRule)) sb.append("简介规则：").append(descRule).append("\n");
            if (!TextUtils.isEmpty(areaRule)) sb.append("地区规则：").append(areaRule).append("\n");
            if (!TextUtils.isEmpty(actorRule)) sb.append("演员规则：").append(actorRule).append("\n");
            if (!TextUtils.isEmpty(directorRule)) sb.append("导演规则：").append(directorRule).append("\n");
            if (!TextUtils.isEmpty(statusRule)) sb.append("状态规则：").append(statusRule).append("\n");
            if (!TextUtils.isEmpty(yearRule)) sb.append("年份规则：").append(yearRule).append("\n");
            if (!TextUtils.isEmpty(detailUrlRule)) sb.append("详情链接规则：").append(detailUrlRule).append("\n");
            return sb.toString();
        }

        /**
         * Works like toSearchText but covers only the line and episode fields. The container rule
         * is printed between the line name and the episode list, which is the order
         * extractDetailRules computes them in.
         */
        public String toDetailText() {
            StringBuilder sb = new StringBuilder();
            sb.append("详情规则提取结果：\n\n");
            if (!TextUtils.isEmpty(lineListRule)) sb.append("线路列表规则：").append(lineListRule).append("\n");
            if (!TextUtils.isEmpty(lineNameRule)) sb.append("线路名称规则：").append(lineNameRule).append("\n");
            if (!TextUtils.isEmpty(episodeContainerRule)) sb.append("集数容器规则：").append(episodeContainerRule).append("\n");
            if (!TextUtils.isEmpty(episodeListRule)) sb.append("集数列表规则：").append(episodeListRule).append("\n");
            if (!TextUtils.isEmpty(episodeNameRule)) sb.append("集数名称规则：").append(episodeNameRule).append("\n");
            if (!TextUtils.isEmpty(episodeUrlRule)) sb.append("集数链接规则：").append(episodeUrlRule).append("\n");
            return sb.toString();
        }
    }

    /**
     * Entry point for search or listing pages. Any exception from parsing or from a detector is
     * printed and swallowed. The caller then gets whichever fields were filled before the failure,
     * with the rest still empty, so the result is never null.
     */
    public static ExtractResult extractSearchRules(String url, String html) {
        ExtractResult result = new ExtractResult();
        try {
            Document doc = Jsoup.parse(html);
            // Keeps only the scheme, host and any non-default port, so a page URL with a path and
            // query is reduced to its site root before form actions are resolved against it.
            String baseUrl = getBaseUrl(url);
            String templateType = detectTemplateType(doc);

            result.ruleName = extractSiteName(doc, baseUrl);
            result.searchUrl = detectSearchUrl(doc, baseUrl, templateType);
            // The list rule must be set before the next two steps, since both select the result
            // items with result.listRule.
            result.listRule = detectListRule(doc, templateType);

            detectDetailAndNameRule(doc, result, templateType);
            result.picRule = detectPicRule(doc, result.listRule, templateType);
            detectMetadataRules(doc, result, templateType);

            // This fallback runs only after name, detail and picture detection. Those steps
            // already saw the empty list rule and took their own global fallbacks, so only
            // listRule itself is patched here.
            if (TextUtils.isEmpty(result.listRule)) {
                result.listRule = fallbackListRule(doc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Entry point for detail pages. The three detectors write separate fields and do not read each
     * other's output. An exception stops the remaining steps and leaves their fields empty, and
     * the partly filled result is still returned.
     */
    public static ExtractResult extractDetailRules(String url, String html) {
        ExtractResult result = new ExtractResult();
        try {
            Document doc = Jsoup.parse(html);
            String templateType = detectTemplateType(doc);

            detectLineRules(doc, result, templateType);
            result.episodeContainerRule = detectEpisodeContainerRule(doc, templateType);
            detectEpisodeRules(doc, result, templateType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the first matching template, checked from the most specific markers to the most
     * generic. A page carrying both conch and ewave markers is therefore reported as "conch". Only
     * conch, ewave and maccms have dedicated branches in the detectors. Every other value,
     * including "unknown", takes the generic paths.
     */
    private static String detectTemplateType(Document doc) {
        // Serialises the whole document once so the marker words can be found anywhere, including
        // inside scripts, attributes or URLs. These contains checks are case-sensitive.
        String html = doc.html();
        
        if (html.contains("conch") || html.contains("conchtpl") || 
            !doc.select(".conch-header").isEmpty() || 
            !doc.select(".hl-vod-data").isEmpty() ||
            !doc.select(".hl-from-list").isEmpty() ||
            !doc.select(".hl-plays-list").isEmpty()) {
            return "conch";
        }
        
        if (html.contains("ewave-") || 
            !doc.select(".ewave-banner-box").isEmpty() ||
            !doc.select(".ewave-swiper").isEmpty() ||
            !doc.select(".ewave-tab").isEmpty() ||
            !doc.select(".ewave-playlist-content").isEmpty()) {
            return "ewave";
        }
        
        if (html.contains("maccms=") || !doc.select(".mac_hits").isEmpty() || 
            !doc.select("[data-mid]").isEmpty()) {
            return "maccms";
        }
        
        if (!doc.select(".fed-").isEmpty()) return "fed";
        if (!doc.select(".myui-").isEmpty()) return "myui";
        if (!doc.select(".stui-").isEmpty()) return "stui";
        if (!doc.select(".hl-").isEmpty()) return "halihali";
        if (!doc.select(".module-").isEmpty()) return "module";
        
        return "unknown";
    }

    /**
     * Builds the search URL with {key} standing for the query. Template branches run first, then a
     * form scan, then a scan of existing search-like links, and finally a fixed guess. The guess
     * always concatenates a non-empty path, so the method never returns an empty string.
     */
    private static String detectSearchUrl(Document doc, String baseUrl, String templateType) {
        if ("conch".equals(templateType)) {
            Elements form = doc.select("form:has(input[name=wd])");
            if (!form.isEmpty()) {
                String action = form.first().attr("action");
                if (!TextUtils.isEmpty(action)) {
                    // An action containing ".html" is treated as a static page, so the wd query is
                    // appended. Any other non-empty action is returned resolved but without a
                    // {key} placeholder.
                    if (action.contains(".html")) {
                        return resolveUrl(baseUrl, action) + "?wd={key}";
                    } else {
                        return resolveUrl(baseUrl, action);
                    }
                }
            }
            
            // Used when no form gives an action. Script bodies are searched for a JSON-style
            // "surl" key; a script with "surl": "/s.html" yields the base URL plus
            // "/s.html?wd={key}".
            Elements scripts = doc.select("script");
            for (Element script : scripts) {
                String scriptContent = script.html();
                if (scriptContent.contains("surl")) {
                    Pattern surlPattern = Pattern.compile("\"surl\"\\s*:\\s*\"([^\"]+)\"");
                    Matcher surlMatcher = surlPattern.matcher(scriptContent);
                    if (surlMatcher.find()) {
                        return resolveUrl(baseUrl, surlMatcher.group(1)) + "?wd={key}";
                    }
                }
            }
        }
        
        // For ewave and maccms, a wd form with an empty action gets a default static search path.
        // The wd query string is appended whichever way the dash check goes.
        if ("ewave".equals(templateType) || "maccms".equals(templateType)) {
            Elements form = doc.select("form:has(input[name=wd])");
            if (!form.isEmpty()) {
                String action = form.first().attr("action");
                if (TextUtils.isEmpty(action)) {
                    action = "/search/-------------.html";
                }
                if (action.contains("-------------")) {
                    return resolveUrl(baseUrl, action) + "?wd={key}";
                } else {
                    return resolveUrl(baseUrl, action) + "?wd={key}";
                }
            }
        }
        
        // Generic path, also reached when a template branch found nothing: the form-based guess is
        // preferred over link-frequency analysis.
        String formSearch = detectFormSearch(doc, baseUrl);
        if (!TextUtils.isEmpty(formSearch)) {
            return formSearch;
        }

        String patternSearch = detectPatternSearch(doc, baseUrl);
        if (!TextUtils.isEmpty(patternSearch)) {
            return patternSearch;
        }

        return guessSearchUrl(baseUrl);
    }

    /**
     * Picks the selector for one result item. Conch and ewave try known containers that need at
     * least two items. All templates then fall through to a scored scan over common container
     * patterns. An empty string means nothing qualified, which the caller patches with
     * fallbackListRule afterwards.
     */
    private static String detectListRule(Document doc, String templateType) {
        if ("conch".equals(templateType)) {
            Elements oneList = doc.select(".hl-one-list");
            // Requiring two or more items keeps a single featured block from being taken as the
            // result list.
            if (!oneList.isEmpty() && oneList.select(".hl-list-item").size() >= 2) {
                return ".hl-one-list .hl-list-item";
            }
            
            Elements vodList = doc.select(".hl-vod-list");
            if (!vodList.isEmpty() && vodList.select(".hl-list-item").size() >= 2) {
                return ".hl-vod-list .hl-list-item";
            }
            
            Elements relList = doc.select(".hl-rb-relvod .hl-vod-list");
            if (!relList.isEmpty() && relList.select(".hl-list-item").size() >= 2) {
                // The returned selector leaves out .hl-vod-list, so it matches every .hl-list-item
                // under .hl-rb-relvod and not only those inside the list that was checked.
                return ".hl-rb-relvod .hl-list-item";
            }
        }
        
        if ("ewave".equals(templateType)) {
            Elements videoList = doc.select(".video-list, .video-film-list");
            if (!videoList.isEmpty()) {
                for (Element list : videoList) {
                    if (list.select(".video-item").size() >= 2) {
                        // buildPreciseSelector works from the container's id or first class. The
                        // ".video-list" fallback is used only when the container has neither.
                        String listSelector = buildPreciseSelector(list, ".video-list");
                        return listSelector + " .video-item";
                    }
                    if (list.select("> li").size() >= 2) {
                        String listSelector = buildPreciseSelector(list, ".video-list");
                        return listSelector + " > li";
                    }
                }
            }
            
            Elements searchList = doc.select(".search-list, .result-list");
            if (!searchList.isEmpty()) {
                for (Element list : searchList) {
                    if (list.select(".video-item, .movie-item, > li").size() >= 2) {
                        String listSelector = buildPreciseSelector(list, "");
                        // Joins two selectors with a comma so that either item style matches,
                        // whichever the page uses.
                        return listSelector + " .video-item, " + listSelector + " > li";
                    }
                }
            }
        }
        
        // Patterns are scanned in this order, and only a strictly higher score replaces the
        // current best. Among equal scores, the earliest pattern and the earliest element within
        // it are kept.
        String[] commonPatterns = {
            ".module-items", ".video-list", ".movie-list", ".vod-list", ".item-list",
            ".search-list", ".result-list", ".stui-vodlist", ".myui-vodlist", ".fed-list-info",
            ".hl-list-item", ".hl-vod-list", ".video-item", ".movie-item", ".vod-item",
            ".search-item", "[class*=list]", "[class*=item]", "[class*=video]", "[class*=movie]",
            "ul", "ol", ".row", ".col", ".list", ".grid"
        };

        String bestSelector = "";
        int bestScore = -1;

        for (String pattern : commonPatterns) {
            Elements elements = doc.select(pattern);
            for (Element el : elements) {
                int score = scoreListContainer(el);
                // A minimum of 3 discards weak candidates. Two linked children already score 2 + 3
                // = 5, while a lone child with no link, image or title scores 1 - 5 = -4.
                if (score > bestScore && score >= 3) {
                    bestScore = score;
                    bestSelector = buildPreciseSelector(el, pattern);
                }
            }
        }

        return bestSelector;
    }

    /**
     * Derives the name and detail-link rules from the first list item only. The conch and ewave
     * branches return as soon as a name element is found, so the generic scoring below never
     * overwrites them. If those branches find no name element, control falls through to the
     * generic path.
     */
    private static void detectDetailAndNameRule(Document doc, ExtractResult result, String templateType) {
        String listSelector = result.listRule;

        if ("conch".equals(templateType)) {
            if (!TextUtils.isEmpty(listSelector)) {
                Elements items = doc.select(listSelector);
                if (!items.isEmpty()) {
                    Element first = items.first();
                    Element nameEl = first.select(".hl-item-title a").first();
                    if (nameEl == null) {
                        nameEl = first.select("a[title]").first();
                    }
                    if (nameEl == null) {
                        nameEl = first.select("h2 a, h3 a, .title a").first();
                    }
                    
                    if (nameEl != null) {
                        String nameSelector = buildElementSelector(nameEl, first);
                        String nameTitle = nameEl.attr("title").trim();
                        String nameText = nameEl.text().trim();
                        
                        // The title attribute is chosen when it is at least as long as the visible
                        // text and has two or more characters. For example, a title of 12
                        // characters beats clipped text of 8. The ewave branch drops the
                        // two-character minimum, and the generic branch requires the title to be
                        // strictly longer.
                        if (!TextUtils.isEmpty(nameTitle) && nameTitle.length() >= nameText.length() && nameTitle.length() >= 2) {
                            result.nameRule = nameSelector + "@title";
                        } else {
                            result.nameRule = nameSelector + "@text";
                        }
                        
                        // Falls back to the name element, which is non-null here, so the link
                        // selector is always built from one of the two elements found.
                        Element detailEl = first.select("a.hl-item-thumb, a[href*=/detail/]").first();
                        if (detailEl == null) {
                            detailEl = nameEl;
                        }
                        if (detailEl != null) {
                            String detailSelector = buildElementSelector(detailEl, first);
                            result.detailUrlRule = detailSelector + "@href";
                        } else {
                            result.detailUrlRule = "a@href";
                        }
                        return;
                    }
                }
            }
        }

        if ("ewave".equals(templateType)) {
            // This branch runs only when the list rule names ewave item classes. Rules ending in
            // "> li" go to the generic path instead.
            if (!TextUtils.isEmpty(listSelector) && (listSelector.contains("video-item") || listSelector.contains("video-film"))) {
                Elements items = doc.select(listSelector);
                if (!items.isEmpty()) {
                    Element first = items.first();
                    Element nameEl = first.select(".video-con-tit").first();
                    if (nameEl == null) {
                        nameEl = first.select("h2, h3, .title").first();
                    }
                    if (nameEl == null) {
                        nameEl = first.select("a[title]").first();
                    }
                    
                    if (nameEl != null) {
                        String nameSelector = buildElementSelector(nameEl, first);
                        String nameTitle = nameEl.attr("title").trim();
                        String nameText = nameEl.text().trim();
                        
                        if (!TextUtils.isEmpty(nameTitle) && nameTitle.length() >= nameText.length()) {
                            result.nameRule = nameSelector + "@title";
                        } else {
                            result.nameRule = nameSelector + "@text";
                        }
                        
                        Element detailEl = first.select("a.video-link").first();
                        if (detailEl == null) {
                            detailEl = first.select("a[href]").first();
                        }
                        if (detailEl != null) {
                            String detailSelector = buildElementSelector(detailEl, first);
                            result.detailUrlRule = detailSelector + "@href";
                        } else {
                            result.detailUrlRule = "a@href";
                        }
                        return;
                    }
                }
            }
        }

        // With no list rule there are no items to inspect, so the page-wide link scan decides both
        // rules.
        if (TextUtils.isEmpty(listSelector)) {
            detectGlobalDetailRule(doc, result);
            return;
        }

        // A list rule that Jsoup cannot parse throws here. It is then handled like an empty match,
        // by the global scan, instead of aborting the whole extraction.
        try {
            Elements items = doc.select(listSelector);
            if (!items.isEmpty()) {
                Element firstItem = items.first();
                // Scores every heading, title-like and link candidate in the item and keeps the
                // highest; see scoreNameText for the weights.
                Element nameElement = findBestNameElement(firstItem);
                
                if (nameElement != null) {
                    String nameSelector = buildElementSelector(nameElement, firstItem);
                    String nameText = nameElement.text().trim();
                    String nameTitle = nameElement.attr("title").trim();
                    
                    if (!TextUtils.isEmpty(nameTitle) && nameTitle.length() > nameText.length() && nameTitle.length() >= 2) {
                        result.nameRule = nameSelector + "@title";
                    } else {
                        result.nameRule = nameSelector + "@text";
                    }
                    
                    // Looks for the link in this order: the name element if it is an anchor, then
                    // an enclosing anchor, then a sibling anchor, and finally the best-scored link
                    // anywhere in the item.
                    Element detailElement = findDetailLinkFromElement(nameElement, firstItem);
                    if (detailElement != null) {
                        String detailSelector = buildElementSelector(detailElement, firstItem);
                        result.detailUrlRule = detailSelector + "@href";
                    } else {
                        result.detailUrlRule = "a@href";
                    }
                } else {
                    detectGlobalDetailRule(doc, result);
                }
            } else {
                detectGlobalDetailRule(doc, result);
            }
        } catch (Exception e) {
            detectGlobalDetailRule(doc, result);
        }
    }

    /**
     * Items are scanned in order until one yields a rule. An item whose only image is a
     * placeholder just moves the scan on to the next item. When neither template branch returns,
     * the two-argument overload does the generic search.
     */
    private static String detectPicRule(Document doc, String listSelector, String templateType) {
        if ("conch".equals(templateType) && !TextUtils.isEmpty(listSelector)) {
            Elements items = doc.select(listSelector);
            for (Element item : items) {
                // If either lazy-load form is present, the fixed thumb-class rule is returned
                // whichever of the two selectors actually matched.
                Elements dataOriginal = item.select(".hl-item-thumb[data-original], img[data-original]");
                if (!dataOriginal.isEmpty()) {
                    Element img = dataOriginal.first();
                    return ".hl-item-thumb@data-original";
                }
                
                Elements srcImg = item.select("img[src]");
                if (!srcImg.isEmpty()) {
                    Element img = srcImg.first();
                    String src = img.attr("src");
                    if (!isPlaceholderImage(src)) {
                        return "img@src";
                    }
                }
            }
        }
        
        if ("ewave".equals(templateType) && !TextUtils.isEmpty(listSelector)) {
            Elements items = doc.select(listSelector);
            for (Element item : items) {
                // An img.lazyload that has neither data attribute falls through to the plain src
                // check below, as if it had not matched.
                Elements dataOriginal = item.select("img[data-original], img[data-src], img.lazyload");
                if (!dataOriginal.isEmpty()) {
                    Element img = dataOriginal.first();
                    if (img.hasAttr("data-original")) {
                        String imgSelector = buildImgSelector(img, item);
                        return imgSelector + "@data-original";
                    }
                    if (img.hasAttr("data-src")) {
                        String imgSelector = buildImgSelector(img, item);
                        return imgSelector + "@data-src";
                    }
                }
                
                Elements srcImg = item.select("img[src]");
                if (!srcImg.isEmpty()) {
                    Element img = srcImg.first();
                    String src = img.attr("src");
                    if (!isPlaceholderImage(src)) {
                        String imgSelector = buildImgSelector(img, item);
                        return imgSelector + "@src";
                    }
                }
            }
        }

        return detectPicRule(doc, listSelector);
    }

    /**
     * For conch and maccms/ewave the metadata rows are recognised by their label prefix, written
     * with either a full-width or an ASCII colon. When several rows carry the same label, the
     * later row overwrites the earlier rule. Each template branch returns before the generic
     * keyword search, so that search never replaces template results.
     */
    private static void detectMetadataRules(Document doc, ExtractResult result, String templateType) {
        if ("conch".equals(templateType)) {
            Elements metaItems = doc.select(".hl-vod-data ul li, .hl-full-box ul li");
            for (Element item : metaItems) {
                String text = item.text().trim();
                // The title row is skipped explicitly so it cannot be mistaken for any of the
                // later labels.
                if (text.startsWith("片名：") || text.startsWith("片名:")) {
                    continue;
                } else if (text.startsWith("状态：") || text.startsWith("状态:")) {
                    Elements span = item.select("span");
                    if (!span.isEmpty()) {
                        // The rules use the fixed .hl-vod-data prefix even when the row was found
                        // under .hl-full-box, so the match depends on the page also having
                        // .hl-vod-data.
                        result.statusRule = ".hl-vod-data ul li:contains(状态) span@text";
                    } else {
                        result.statusRule = ".hl-vod-data ul li:contains(状态)@text";
                    }
                } else if (text.startsWith("主演：") || text.startsWith("主演:")) {
                    result.actorRule = ".hl-vod-data ul li:contains(主演)@text";
                } else if (text.startsWith("导演：") || text.startsWith("导演:")) {
                    result.directorRule = ".hl-vod-data ul li:contains(导演)@text";
                } else if (text.startsWith("年份：") || text.startsWith("年份:")) {
                    result.yearRule = ".hl-vod-data ul li:contains(年份)@text";
                } else if (text.startsWith("地区：") || text.startsWith("地区:")) {
                    result.areaRule = ".hl-vod-data ul li:contains(地区)@text";
                } else if (text.startsWith("简介：") || text.startsWith("简介:")) {
                    result.descRule = ".hl-vod-data ul li:contains(简介)@text";
                }
            }
            
            // Description fallbacks are tried in this order, and each runs only if nothing earlier
            // produced a rule.
            if (TextUtils.isEmpty(result.descRule)) {
                Element contentText = doc.select(".hl-content-text em").first();
                if (contentText != null) {
                    result.descRule = ".hl-content-text em@text";
                }
            }
            
            if (TextUtils.isEmpty(result.descRule)) {
                Element blurb = doc.select(".blurb").first();
                if (blurb != null) {
                    result.descRule = ".blurb@text";
                }
            }
            return;
        }
        
        if ("ewave".equals(templateType) || "maccms".equals(templateType)) {
            Elements detailItems = doc.select(".detail-media .desc li, .detail-info .desc li");
            for (Element item : detailItems) {
                String text = item.text().trim();
                if (text.startsWith("主演：") || text.startsWith("主演:")) {
                    // The row selector is built with no ancestor, so it comes out as tag#id,
                    // tag.firstClass or a bare tag such as "li".
                    result.actorRule = buildElementSelector(item, null) + "@text";
                } else if (text.startsWith("导演：") || text.startsWith("导演:")) {
                    result.directorRule = buildElementSelector(item, null) + "@text";
                } else if (text.startsWith("状态：") || text.startsWith("状态:")) {
                    result.statusRule = buildElementSelector(item, null) + "@text";
                } else if (text.startsWith("年份：") || text.startsWith("年份:") || text.startsWith("年代：") || text.startsWith("年代:")) {
                    result.yearRule = buildElementSelector(item, null) + "@text";
                } else if (text.startsWith("地区：") || text.startsWith("地区:")) {
                    result.areaRule = buildElementSelector(item, null) + "@text";
                } else if (text.startsWith("简介：") || text.startsWith("简介:")) {
                    result.descRule = buildElementSelector(item, null) + "@text";
                }
            }
            
            if (TextUtils.isEmpty(result.descRule)) {
                Element desc = doc.select(".detail-intro-txt, .ewave-collapse-content").first();
                if (desc != null) {
                    result.descRule = buildElementSelector(desc, null) + "@text";
                }
            }
            return;
        }
        
        detectMetadataRules(doc, result);
    }

    /**
     * Chooses the selector for the play-line tabs and how to read a tab's name. Each branch
     * returns on its first success, so later branches never overwrite it. If nothing matches at
     * least twice, both line fields stay empty.
     */
    private static void detectLineRules(Document doc, ExtractResult result, String templateType) {
        if ("conch".equals(templateType)) {
            Elements fromList = doc.select(".hl-from-list li");
            if (fromList.size() >= 2) {
                result.lineListRule = ".hl-from-list li";
                result.lineNameRule = "span@text";
                return;
            }
            
            Elements playsFrom = doc.select(".hl-plays-from .hl-tabs-btn");
            if (playsFrom.size() >= 2) {
                result.lineListRule = ".hl-plays-from .hl-tabs-btn";
                result.lineNameRule = "@text";
                return;
            }
            
            Elements fromButtons = doc.select(".hl-from-buttons .hl-from-btn");
            if (fromButtons.size() >= 2) {
                result.lineListRule = ".hl-from-buttons .hl-from-btn";
                result.lineNameRule = "span@text";
                return;
            }
        }
        
        if ("ewave".equals(templateType)) {
            Elements boxes = doc.select(".player-from-box");
            if (!boxes.isEmpty()) {
                // Tabs whose text contains any of the four excluded interface words, or whose text
                // is empty, are not counted. That filtering only decides whether to accept; the
                // written rule still matches every .ewave-tab in the box.
                Elements tabs = boxes.select(".swiper-slide.ewave-tab, .ewave-tab");
                if (tabs.size() >= 2) {
                    List<Element> validTabs = new ArrayList<>();
                    for (Element tab : tabs) {
                        String text = tab.text().trim();
                        if (text.length() > 0 && !text.contains("换肤") && !text.contains("搜索") 
                            && !text.contains("排序") && !text.contains("留言")) {
                            validTabs.add(tab);
                        }
                    }
                    if (validTabs.size() >= 2) {
                        result.lineListRule = ".player-from-box .ewave-tab";
                        result.lineNameRule = "@text";
                        return;
                    }
                }
            }
        }
        
        // Generic candidates: the pattern with the most matches, at least two, wins. On ties the
        // earlier pattern in this array is kept.
        String[] linePatterns = {
            ".play-source li", ".tab-item", ".source-tab", ".myui-panel_hd .nav-tabs li",
            ".player_name a", ".module-tab-item", ".fed-part-rows li", ".hl-tabs li",
            ".nav-tabs li", ".tab-list li", ".source-list li", "[class*=play] li",
            "[class*=source] li", "[class*=tab] li", ".play-tab", ".source-item", ".line-item"
        };

        String bestLinePattern = "";
        int maxMatch = 0;
        for (String pattern : linePatterns) {
            Elements elements = doc.select(pattern);
            if (elements.size() >= 2 && elements.size() > maxMatch) {
                maxMatch = elements.size();
                bestLinePattern = pattern;
            }
        }

        if (!TextUtils.isEmpty(bestLinePattern)) {
            result.lineListRule = bestLinePattern;
            Element firstLine = doc.select(bestLinePattern).first();
            if (firstLine != null) {
                // The name rule copies the tag of the first name-like descendant. A line with no
                // such child reads its own text through the bare "@text" rule.
                Elements nameElement = firstLine.select("a, span, .name, .title, [class*=name]");
                if (!nameElement.isEmpty()) {
                    String tag = nameElement.first().tagName();
                    if ("a".equals(tag)) {
                        result.lineNameRule = "a@text";
                    } else if ("span".equals(tag)) {
                        result.lineNameRule = "span@text";
                    } else {
                        result.lineNameRule = tag + "@text";
                    }
                } else {
                    result.lineNameRule = "@text";
                }
            }
        }
    }

    /**
     * Finds the selector for the per-line episode blocks. Conch accepts .hl-tabs-box as soon as
     * one box contains a play link. The generic scan needs at least two containers, and at least
     * two of them must hold links. It keeps the pattern with the most containers, and an empty
     * string means none qualified.
     */
    private static String detectEpisodeContainerRule(Document doc, String templateType) {
        if ("conch".equals(templateType)) {
            Elements tabsBox = doc.select(".hl-tabs-box");
            if (tabsBox.size() >= 1) {
                int validCount = 0;
                for (Element box : tabsBox) {
                    if (box.select("a[href*=/play/], a[href*=/vodplay/]").size() > 0) {
                        validCount++;
                    }
                }
                if (validCount >= 1) {
                    return ".hl-tabs-box";
                }
            }
            
            Elements playSource = doc.select(".hl-play-source");
            if (!playSource.isEmpty()) {
                Elements inner = playSource.select(".hl-tabs-box");
                if (inner.size() >= 1) {
                    return ".hl-play-source .hl-tabs-box";
                }
            }
        }
        
        if ("ewave".equals(templateType)) {
            Elements epListBox = doc.select(".ep-list-box");
            if (!epListBox.isEmpty()) {
                Elements contents = epListBox.select(".playlist-slide.ewave-tab-content");
                if (contents.size() >= 1) {
                    return ".ep-list-box .playlist-slide";
                }
            }
            
            Elements playlistContent = doc.select(".ewave-playlist-content");
            if (playlistContent.size() >= 1) {
                return ".ewave-playlist-content";
            }
        }
        
        String[] containerPatterns = {
            ".tab-pane", ".play-list-container", ".episode-list", ".playlist", ".myui-playlist",
            ".fed-play-item", ".hl-plays-list", ".stui-content__playlist", ".module-list",
            ".sort-list", ".play-tab-list", ".play-box", "[class*=tab-pane]", "[class*=play-list]",
            "[class*=episode]", "[class*=playlist]"
        };

        String bestPattern = "";
        int maxCount = 0;

        for (String pattern : containerPatterns) {
            Elements containers = doc.select(pattern);
            if (containers.size() >= 2) {
                int validCount = 0;
                for (Element container : containers) {
                    if (container.select("a[href]").size() > 0) {
                        validCount++;
                    }
                }
                // Ranks by the total number of containers rather than by how many contain links,
                // so the validity count only acts as a gate.
                if (validCount >= 2 && containers.size() > maxCount) {
                    maxCount = containers.size();
                    bestPattern = pattern;
                }
            }
        }

        if (!TextUtils.isEmpty(bestPattern)) {
            return bestPattern;
        }

        return "";
    }

    /**
     * Sets the episode list, name and URL rules. Template branches return on success. The generic
     * scan follows, and the last block always assigns a default, so the three episode fields are
     * never left empty unless an exception interrupts.
     */
    private static void detectEpisodeRules(Document doc, ExtractResult result, String templateType) {
        if ("conch".equals(templateType)) {
            Elements playsList = doc.select(".hl-plays-list");
            if (!playsList.isEmpty()) {
                for (Element list : playsList) {
                    Elements items = list.select("li");
                    if (items.size() >= 1) {
                        int validCount = 0;
                        for (Element item : items) {
                            Element link = item.select("a[href]").first();
                            if (link != null) {
                                String href = link.attr("href");
                                if (href.contains("/play/") || href.contains("/vodplay/")) {
                                    validCount++;
                                }
                            }
                        }
                        if (validCount >= 1) {
                            // One qualifying list is enough, but the rule written covers the links
                            // of every .hl-plays-list on the page.
                            result.episodeListRule = ".hl-plays-list li a";
                            result.episodeNameRule = "@text";
                            result.episodeUrlRule = "@href";
                            return;
                        }
                    }
                }
            }
            
            Elements tabsBox = doc.select(".hl-tabs-box");
            for (Element box : tabsBox) {
                // A box counts as shown when it has no style attribute or its style contains
                // "display: block" with that exact spacing. "display:block" without the space does
                // not count.
                if (box.attr("style").contains("display: block") || box.attr("style").isEmpty()) {
                    Elements links = box.select("a[href*=/play/]");
                    if (links.size() >= 1) {
                        result.episodeListRule = ".hl-tabs-box:visible li a, .hl-tabs-box li a";
                        result.episodeNameRule = "@text";
                        result.episodeUrlRule = "@href";
                        return;
                    }
                }
            }
        }
        
        if ("ewave".equals(templateType)) {
            Elements playlistItems = doc.select(".ewave-playlist-item");
            if (playlistItems.size() >= 2) {
                int validCount = 0;
                for (Element item : playlistItems) {
                    Element link = item.select("a[href]").first();
                    if (link != null) {
                        String href = link.attr("href");
                        String text = link.text().trim();
                        // A link qualifies by its path and by text that looks like an episode
                        // label: eight leading digits, an issue or episode marker character, or
                        // any digit at all.
                        if ((href.contains("/on-air/") || href.contains("/vodplay/") || href.contains("/play/")) 
                            && (text.matches("^\\d{8}.*") || text.contains("期") || text.contains("集") || text.matches(".*\\d+.*"))) {
                            validCount++;
                        }
                    }
                }
                if (validCount >= 2) {
                    result.episodeListRule = ".ewave-playlist-item a";
                    result.episodeNameRule = "@text";
                    result.episodeUrlRule = "@href";
                    return;
                }
            }
            
            Elements slides = doc.select(".playlist-slide");
            for (Element slide : slides) {
                Elements links = slide.select("a[href]");
                if (links.size() >= 2) {
                    int validCount = 0;
                    for (Element link : links) {
                        String href = link.attr("href");
                        if (href.contains("/on-air/") || href.contains("/vodplay/")) {
                            validCount++;
                        }
                    }
                    if (validCount >= 2) {
                        result.episodeListRule = ".playlist-slide a";
                        result.episodeNameRule = "@text";
                        result.episodeUrlRule = "@href";
                        return;
                    }
                }
            }
        }
        
        // Each pattern counts its links whose text looks like an episode and whose href is
        // non-empty, and it needs two such links to qualify. The winner is the qualifying pattern
        // with the most links overall. So "[class*=list] a" matching 120 links, two of them valid,
        // beats ".play-list a" matching 20 links that are all valid.
        String[] episodePatterns = {
            ".play-list a", ".episode-list a", ".playlist a", ".myui-playlist a",
            ".fed-play-item a", ".hl-plays-list a", ".stui-content__playlist a",
            ".module-play-list-link", ".sort-list li a", ".play-item a",
            "[class*=play] a", "[class*=episode] a", "[class*=list] a",
            "a[href*=/vodplay/]", "a[href*=/play/]", "a[href*=/video/]", "ul li a", "ol li a"
        };

        String bestPattern = "";
        int maxQuality = 0;

        for (String pattern : episodePatterns) {
            Elements links = doc.select(pattern);
            if (links.size() >= 2) {
                int validCount = 0;
                for (Element link : links) {
                    String text = link.text().trim();
                    String href = link.attr("href");
                    // Any digit in the text is enough, which covers forms like "EP3"; otherwise an
                    // episode, issue or quality marker is required.
                    boolean isEpisode = text.matches(".*\\d+.*") || text.contains("集") || 
                                       text.contains("话") || text.contains("期") || 
                                       text.contains("HD") || text.contains("BD") ||
                                       text.contains("第") || text.matches("^[0-9]+$");
                    if (isEpisode && !TextUtils.isEmpty(href)) {
                        validCount++;
                    }
                }

                if (validCount >= 2 && links.size() > maxQuality) {
                    maxQuality = links.size();
                    bestPattern = pattern;
                }
            }
        }

        if (!TextUtils.isEmpty(bestPattern)) {
            result.episodeListRule = bestPattern;
            Elements firstEpisode = doc.select(bestPattern);
            if (!firstEpisode.isEmpty()) {
                Element ep = firstEpisode.first();
                String text = ep.text().trim();
                String title = ep.attr("title");
                // Uses the title attribute only when it is strictly longer than the visible text
                // and has two or more characters; this is decided from the first matched link
                // alone.
                if (!TextUtils.isEmpty(title) && title.length() > text.length() && title.length() >= 2) {
                    result.episodeNameRule = "@title";
                } else {
                    result.episodeNameRule = "@text";
                }
                result.episodeUrlRule = "@href";
            }
            return;
        }

        // This default is reached only when no pattern qualified. It is assigned unconditionally
        // so that callers always get some episode rule.
        result.episodeListRule = "a[href*=/vod/], a[href*=/play/], a[href*=/on-air/]";
        result.episodeNameRule = "@text";
        result.episodeUrlRule = "@href";
    }

    /**
     * An empty src counts as a placeholder. The check is a lowercase substring match, so a real
     * cover stored under a path containing "default" or "error" is rejected too.
     */
    private static boolean isPlaceholderImage(String src) {
        if (TextUtils.isEmpty(src)) return true;
        src = src.toLowerCase();
        String[] placeholders = {"loading", "blank", "placeholder", "default", "none",
                "lazyload", "nopic", "error", "data:image", "load.gif"};
        for (String p : placeholders) {
            if (src.contains(p)) return true;
        }
        return false;
    }

    /**
     * Returns the tag plus the first class, for example "img.lazy", or just the tag when there is
     * no class or the first space-separated token is empty.
     */
    private static String buildImgSelector(Element img, Element parent) {
        String tag = img.tagName();
        String className = img.className();
        if (!TextUtils.isEmpty(className)) {
            String[] classes = className.split(" ");
            if (classes.length > 0 && !TextUtils.isEmpty(classes[0])) {
                return tag + "." + classes[0];
            }
        }
        return tag;
    }

    /**
     * Separators "|" and "_" become spaces, the text before the first hyphen is kept, and the
     * result is capped at 30 characters. For example, "Star Films - Watch Online | Free" becomes
     * "Star Films". The domain is used only when the page title is empty.
     */
    private static String extractSiteName(Document doc, String url) {
        String title = doc.title();
        if (!TextUtils.isEmpty(title)) {
            String cleaned = title.replaceAll("[\\|_]+", " ").trim();
            if (cleaned.contains("-")) {
                cleaned = cleaned.split("-")[0].trim();
            }
            if (cleaned.length() > 30) {
                cleaned = cleaned.substring(0, 30);
            }
            return cleaned;
        }
        return extractDomain(url);
    }

    /**
     * Finds a search input by trying each parameter name: first an exact name match, then a
     * partial one, then a search-like placeholder. The placeholder probe ignores the key, so if
     * "wd" is absent but a placeholder input exists, keyParam is still "wd". It falls back to the
     * first text input. Without an enclosing form it returns the base plus "/search?wd={key}".
     */
    private static String detectFormSearch(Document doc, String baseUrl) {
        String[] keyPatterns = {"wd", "search", "keyword", "q", "kw", "searchword", "search_key", "key", "query"};

        Element searchInput = null;
        String keyParam = "";
        for (String key : keyPatterns) {
            searchInput = doc.select("input[name=" + key + "]").first();
            if (searchInput == null) {
                searchInput = doc.select("input[name*=" + key + "]").first();
            }
            if (searchInput == null) {
                searchInput = doc.select("input[placeholder*=搜索], input[placeholder*=search]").first();
            }
            if (searchInput != null) {
                keyParam = key;
                break;
            }
        }

        if (searchInput == null) {
            searchInput = doc.select("input[type=text]").first();
        }

        if (searchInput == null) return "";

        Element form = searchInput.closest("form");
        if (form == null) return baseUrl + "/search?wd={key}";

        String action = form.attr("action");
        String method = form.attr("method").toLowerCase();
        // An empty action resolves to "/search" on the base, so the form still gives a usable
        // endpoint.
        String param = TextUtils.isEmpty(action) ? "/search" : action;
        String searchUrl = resolveUrl(baseUrl, param);

        Elements inputs = form.select("input");
        boolean hasSearchParam = false;
        StringBuilder params = new StringBuilder();
        for (Element input : inputs) {
            String name = input.attr("name");
            String value = input.attr("value");
            if (TextUtils.isEmpty(name)) continue;
            // Inputs that look like search inputs get {key}, and other named inputs keep their
            // preset value. The substring test on "q" also catches names such as "sq" or
            // "quality".
            if (name.equals(keyParam) || name.contains("wd") || name.contains("key") ||
                name.contains("search") || name.contains("q")) {
                hasSearchParam = true;
                params.append(params.length() > 0 ? "&" : "?").append(name).append("={key}");
            } else if (!TextUtils.isEmpty(value)) {
                params.append(params.length() > 0 ? "&" : "?").append(name).append("=").append(value);
            }
        }

        // Guarantees a {key} slot: a form with only hidden inputs, such as "?ac=list", becomes
        // "?ac=list&wd={key}".
        if (!hasSearchParam) {
            params.append(params.length() > 0 ? "&" : "?").append("wd={key}");
        }

        // A POST form returns the bare endpoint, since the collected parameters would be sent in
        // the body rather than the URL.
        if ("post".equals(method)) {
            return searchUrl;
        } else {
            return searchUrl + params.toString();
        }
    }

    /**
     * Counts hrefs that contain a search-like word after "/" or "=" and returns the most frequent
     * one, turned into a template. The replaceAll rebuilds the same string, so each href is its
     * own key. The HashMap iteration order is unspecified, which makes ties unpredictable. The
     * result is not resolved against baseUrl, so a relative href stays relative.
     */
    private static String detectPatternSearch(Document doc, String baseUrl) {
        Elements links = doc.select("a[href]");
        Map<String, Integer> linkPatterns = new HashMap<>();

        for (Element link : links) {
            String href = link.attr("href");
            // Only the word's prefix is tested, so a link to a path like "/sort" or "/findings"
            // also counts.
            if (href.matches(".*[/=](search|so|sousuo|query|find).*")) {
                String pattern = href.replaceAll("^(.*[/=])(search|so|sousuo|query|find)(.*)$", "$1$2$3");
                linkPatterns.put(pattern, linkPatterns.getOrDefault(pattern, 0) + 1);
            }
        }

        String bestPattern = "";
        int maxCount = 0;
        for (Map.Entry<String, Integer> entry : linkPatterns.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                bestPattern = entry.getKey();
            }
        }

        if (!TextUtils.isEmpty(bestPattern)) {
            if (bestPattern.contains("?")) {
                // Values of known query keys become {key}; for example, "/search.php?q=top" gives
                // "/search.php?q={key}". A query without any of these keys is returned unchanged,
                // with no placeholder.
                return bestPattern.replaceAll("(\\?|&)(wd|q|key|keyword|searchword)=[^&]*", "$1$2={key}");
            } else {
                return bestPattern + "?wd={key}";
            }
        }

        return "";
    }

    /**
     * Returns the base URL joined with the first template only, for example the base plus
     * "/vodsearch/-------------.html?wd={key}".
     */
    private static String guessSearchUrl(String baseUrl) {
        String[] defaults = {
            "/vodsearch/-------------.html?wd={key}",
            "/search?wd={key}",
            "/search.php?searchword={key}",
            "/so?wd={key}",
            "/index.php/vod/search.html?wd={key}&submit=",
            "/search/?q={key}",
            "/s/{key}.html"
        };
        return baseUrl + defaults[0];
    }

    /**
     * The score combines up to 5 points for the child count, +3 if half the children hold links,
     * +2 if 30% hold images, +2 if 30% hold a title-like element, and -5 for fewer than two
     * children. For 8 children with 6 linked, 2 with images and 4 titled, that is 5 + 3 + 0 + 2 =
     * 10. A lone child with everything scores 3.
     */
    private static int scoreListContainer(Element container) {
        int score = 0;
        Elements children = container.children();

        int childCount = children.size();
        score += Math.min(childCount, 5);

        // This check follows the child-count addition, which is zero here, so an empty container
        // scores 0 and never passes the threshold of 3.
        if (childCount == 0) return 0;

        int linkCount = 0;
        int imgCount = 0;
        int titleCount = 0;
        for (Element child : children) {
            if (child.select("a[href]").size() > 0) linkCount++;
            if (child.select("img").size() > 0) imgCount++;
            if (child.select("h3, h4, .title, [class*=title], [class*=name], strong").size() > 0) titleCount++;
        }

        if (linkCount >= childCount * 0.5) score += 3;
        if (imgCount >= childCount * 0.3) score += 2;
        if (titleCount >= childCount * 0.3) score += 2;

        if (childCount < 2) score -= 5;

        return score;
    }

    /**
     * Builds a selector for the container's items. An id gives "#id li, #id .item". A first class
     * gives ".c > li" for li children, ".c .childClass" when every child's class contains the
     * first child's first class, or ".c > tag". A class but no children gives ".c .item, .c >
     * div". A container with neither id nor class falls back to the supplied pattern.
     */
    private static String buildPreciseSelector(Element container, String fallback) {
        String id = container.id();
        if (!TextUtils.isEmpty(id)) {
            return "#" + id + " li, #" + id + " .item";
        }

        String className = container.className();
        if (!TextUtils.isEmpty(className)) {
            String firstClass = className.split(" ")[0];
            
            Elements children = container.children();
            if (children.size() > 0) {
                String childTag = children.first().tagName();
                if ("li".equals(childTag)) {
                    return "." + firstClass + " > li";
                }
                
                String childClass = children.first().className();
                if (!TextUtils.isEmpty(childClass) && children.size() > 1) {
                    String[] childClasses = childClass.split(" ");
                    if (childClasses.length > 0) {
                        boolean sameChildClass = true;
                        for (Element child : children) {
                            // Uses a substring test, so a first-child class "item" also accepts
                            // siblings with "item-big".
                            if (!child.className().contains(childClasses[0])) {
                                sameChildClass = false;
                                break;
                            }
                        }
                        if (sameChildClass) {
                            return "." + firstClass + " ." + childClasses[0];
                        }
                    }
                }
                return "." + firstClass + " > " + childTag;
            }
            return "." + firstClass + " .item, ." + firstClass + " > div";
        }

        return fallback + " > li, " + fallback + " .item";
    }

    /**
     * Scores every match of every pattern, using the element's index within that pattern's matches
     * as the position penalty. A non-empty title attribute is scored instead of the visible text.
     * Only strictly higher scores replace the best, so ties keep the earlier pattern. The result
     * is null only when no candidate has any text or title.
     */
    private static Element findBestNameElement(Element item) {
        if (item == null) return null;

        String[] namePatterns = {
            "h3", "h4", "h2", ".title", "[class*=title]", "[class*=name]",
            "strong", "b", ".movie-name", ".video-name", ".film-name", "a[title]", "a"
        };

        Element bestElement = null;
        int bestScore = -1;

        for (String pattern : namePatterns) {
            Elements elements = item.select(pattern);
            for (int i = 0; i < elements.size(); i++) {
                Element el = elements.get(i);
                String text = el.text().trim();
                String title = el.attr("title").trim();
                if (!TextUtils.isEmpty(title)) {
                    text = title;
                }
                if (!TextUtils.isEmpty(text)) {
                    int score = scoreNameText(text, el, i);
                    if (score > bestScore) {
                        bestScore = score;
                        bestElement = el;
                    }
                }
            }
        }

        return bestElement;
    }

    /**
     * For example, an h3 with the 11-character text "Star Voyage" at index 0 scores 150 + 30 =
     * 180. A span "HD" with class "title-tag" at index 0 scores 110 + 25 - 80 (noise) - 40 (short
     * Latin word) = 15, so the noise label loses.
     */
    private static int scoreNameText(String text, Element el, int position) {
        int score = 0;
        String tagName = el.tagName();
        String className = el.className().toLowerCase();
        
        int textLen = text.length();
        // Length bands: 4–30 characters scores 150, 2–3 scores 110, over 30 scores 120, and 0–1
        // scores 50.
        if (textLen >= 4 && textLen <= 30) {
            score = 150;
        } else if (textLen >= 2 && textLen < 4) {
            score = 110;
        } else if (textLen > 30) {
            score = 120;
        } else {
            score = 50;
        }
        
        if (tagName.equals("h3") || tagName.equals("h4") || tagName.equals("h2")) {
            score += 30;
        } else if (className.contains("title") || className.contains("name")) {
            score += 25;
        } else if (tagName.equals("strong") || tagName.equals("b")) {
            score += 15;
        } else if (tagName.equals("a")) {
            score += 10;
        } else {
            score += 5;
        }
        
        // Each later match of the same pattern loses 5 points, so the tenth match (index 9) loses
        // 45.
        score -= position * 5;
        
        String[] noiseTexts = {"连载中", "已完结", "完结", "更新至", "HD", "BD", "TC", "抢先", "预告", "正片"};
        for (String noise : noiseTexts) {
            // The break applies the noise penalty at most once, even if a text both starts and
            // ends with noise words.
            if (text.equals(noise) || text.startsWith(noise) || text.endsWith(noise)) {
                score -= 80;
                break;
            }
        }
        
        if (text.matches("^\\d+$")) {
            score -= 60;
        }
        
        if (text.matches("^[a-zA-Z]{1,6}$")) {
            score -= 40;
        }
        
        if (text.matches(".*第\\d+集.*") || text.matches(".*\\d+集.*")) {
            score -= 30;
        }
        
        // A single CJK ideograph in the range U+4E00–U+9FA5 is enough for the bonus.
        if (text.matches(".*[\\u4e00-\\u9fa5]+.*")) {
            score += 20;
        }
        
        // This title bonus is on top of the title already replacing the text during scoring in
        // findBestNameElement.
        if (!TextUtils.isEmpty(el.attr("title"))) {
            score += 15;
        }

        return score;
    }

    /**
     * Returns the anchor the name belongs to, when there is one; otherwise it defers to a scored
     * scan of the item's links.
     */
    private static Element findDetailLinkFromElement(Element nameElement, Element item) {
        if (nameElement == null) return null;
        
        if ("a".equals(nameElement.tagName())) {
            return nameElement;
        }
        
        Element parentLink = nameElement.closest("a[href]");
        if (parentLink != null) {
            return parentLink;
        }
        
        Elements siblingLinks = nameElement.siblingElements().select("a[href]");
        if (!siblingLinks.isEmpty()) {
            return siblingLinks.first();
        }
        
        return findDetailLink(item);
    }

    /**
     * Picks the first link in document order whose href contains a detail-like path segment. Only
     * that link's text length chooses between the text and title rules; the written rules are
     * always generic "a@…" selectors. With no such link, the same generic defaults are written.
     */
    private static void detectGlobalDetailRule(Document doc, ExtractResult result) {
        String[] detailPatterns = {"/vod/", "/video/", "/movie/", "/detail/", "/play/",
            "/content/", "/show/", "/info/", "/view/", "/film/", "/drama/"};

        Elements allLinks = doc.select("a[href]");
        for (Element link : allLinks) {
            String href = link.attr("href");
            for (String pattern : detailPatterns) {
                if (href.contains(pattern)) {
                    result.detailUrlRule = "a@href";
                    String text = link.text();
                    if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                        result.nameRule = "a@text";
                    } else {
                        result.nameRule = "a@title";
                    }
                    return;
                }
            }
        }

        result.detailUrlRule = "a@href";
        result.nameRule = "a@text";
    }

    /**
     * Generic picture rule. Images inside the list items come first, and the first one with a
     * usable attribute decides, with its first class added to the rule. Failing that, a page-wide
     * scan skips logos, icons and avatars and accepts images that are large enough or that have
     * cover-like or image-file URLs. The method ends with "img@src" and never returns empty.
     */
    private static String detectPicRule(Document doc, String listSelector) {
        String[] dataAttrs = {"data-original", "data-src", "data-lazy-src", "src"};
        String[] invalidSrcs = {"loading", "blank", "placeholder", "default", "none", "empty", "lazyload", "lazy", "loadimg", "wait", "nopic", "noimg", "error"};

        if (!TextUtils.isEmpty(listSelector)) {
            for (Element listEl : doc.select(listSelector)) {
                Elements imgs = listEl.select("img");
                for (Element img : imgs) {
                    String bestAttr = findBestImgAttr(img, dataAttrs, invalidSrcs);
                    if (bestAttr != null) {
                        String className = img.className();
                        if (!TextUtils.isEmpty(className)) {
                            String[] classes = className.split(" ");
                            if (classes.length > 0) {
                                return "img." + classes[0] + "@" + bestAttr;
                            }
                        }
                        return "img@" + bestAttr;
                    }
                }
            }
        }

        Elements allImgs = doc.select("img");
        for (Element img : allImgs) {
            String bestAttr = findBestImgAttr(img, dataAttrs, invalidSrcs);
            if (bestAttr != null) {
                String className = img.className().toLowerCase();
                String src = img.attr(bestAttr).toLowerCase();
                if (className.contains("logo") || className.contains("icon") ||
                    className.contains("avatar") || className.contains("user") ||
                    src.contains("logo") || src.contains("icon")) {
                    continue;
                }
                String width = img.attr("width");
                String height = img.attr("height");
                if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                    // Explicit size decides on its own: large enough is accepted, anything else is skipped
                    try {
                        // Non-digits are stripped first, so "120px" parses as 120, while a value
                        // like "auto" becomes an empty string, throws and is skipped.
                        int w = Integer.parseInt(width.replaceAll("[^0-9]", ""));
                        int h = Integer.parseInt(height.replaceAll("[^0-9]", ""));
                        if (w >= 100 && h >= 100) {
                            return "img@" + bestAttr;
                        }
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                // Without explicit size, the src has to look like a cover: a keyword or an image
                // extension anywhere in it, query included.
                if (src.contains("cover") || src.contains("poster") ||
                    src.contains("thumb") || src.contains("pic") ||
                    src.matches(".*\\.(jpg|jpeg|png|webp).*")) {
                    return "img@" + bestAttr;
                }
            }
        }

        return "img@src";
    }

    /**
     * Checks the attributes in priority order and returns the name of the first one whose value is
     * usable. A value fails if it contains a placeholder word, or if it is a base64 data URI under
     * 200 characters. Otherwise it must contain "http", "/" or "." to count as a URL. Returns null
     * when no attribute qualifies.
     */
    private static String findBestImgAttr(Element img, String[] dataAttrs, String[] invalidSrcs) {
        if (img == null) return null;
        for (String attr : dataAttrs) {
            if (img.hasAttr(attr)) {
                String value = img.attr(attr).trim();
                if (!TextUtils.isEmpty(value)) {
                    String lower = value.toLowerCase();
                    boolean invalid = false;
                    for (String invalidSrc : invalidSrcs) {
                        if (lower.contains(invalidSrc)) {
                            invalid = true;
                            break;
                        }
                    }
                    if (!invalid && (lower.contains("data:image") && lower.contains("base64")) && value.length() < 200) {
                        invalid = true;
                    }
                    if (!invalid && (value.contains("http") || value.contains("/") || value.contains("."))) {
                        return attr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each field first tries its class selectors, then its keywords, through findMetadataRule.
     * Status also has a pattern-based fallback. Every field is assigned, so one that finds nothing
     * is reset to an empty string.
     */
    private static void detectMetadataRules(Document doc, ExtractResult result) {
        result.descRule = findMetadataRule(doc, new String[]{".desc", ".description", ".intro", ".summary",
                ".info", ".content", ".synopsis", ".plot", ".text"},
                new String[]{"简介", "剧情", "介绍", "描述", "summary", "plot", " Synopsis"});

        result.areaRule = findMetadataRule(doc, new String[]{".area", ".region", ".place", ".location",
                ".country", ".zone"},
                new String[]{"地区", "区域", "国家", "产地", "area", "region", "制片地区"});

        result.actorRule = findMetadataRule(doc, new String[]{".actor", ".star", ".cast", ".performer",
                ".artist", ".role", ".starring", ".player"},
                new String[]{"演员", "主演", "明星", "cast", "actor", "starring", "出演"});

        result.directorRule = findMetadataRule(doc, new String[]{".director", ".directed", ".filmmaker",
                ".direct"},
                new String[]{"导演", "执导", "director", "directed by", "编导"});

        result.statusRule = findMetadataRule(doc, new String[]{".status", ".update", ".state", ".remarks",
                ".pic-text", ".tag", ".label", ".note", ".tip", ".flag"},
                new String[]{"状态", "连载", "完结", "更新", "status", "update", "连载中", "已完结", "全", "集", "话"});

        if (TextUtils.isEmpty(result.statusRule)) {
            result.statusRule = findStatusByPattern(doc);
        }

        result.yearRule = findMetadataRule(doc, new String[]{".year", ".date", ".time", ".release", ".pubdate", ".year"},
                new String[]{"年份", "年代", "上映", "出品", "year", "date", "release", "首播"});
    }

    /**
     * Tries the status words in order and returns a selector for the first short element whose
     * text equals, starts with or ends with a word. ":contains" also matches every ancestor, such
     * as body, and their long text fails the 20-character limit. The second pass looks for
     * episode-count patterns and accepts only elements that have a class.
     */
    private static String findStatusByPattern(Document doc) {
        String[] statusWords = {"连载中", "已完结", "完结", "更新至", "全", "预告", "即将上映", "正片"};
        
        for (String word : statusWords) {
            Elements elements = doc.select("*:contains(" + word + ")");
            for (Element el : elements) {
                String text = el.text().trim();
                if (text.equals(word) || text.startsWith(word) || text.endsWith(word)) {
                    if (text.length() < 20) {
                        String className = el.className();
                        if (!TextUtils.isEmpty(className)) {
                            // Uses the element's first class, for example ".pic-text@text", or the
                            // bare tag when the element has no class.
                            return "." + className.split(" ")[0] + "@text";
                        }
                        return el.tagName() + "@text";
                    }
                }
            }
        }
        
        Elements allEls = doc.select("*");
        for (Element el : allEls) {
            String text = el.text().trim();
            if (text.matches(".*\\d+集.*") || text.matches(".*\\d+话.*") ||
                text.matches(".*更新至\\d+.*") || text.matches(".*全\\d+.*")) {
                if (text.length() < 15) {
                    String className = el.className();
                    if (!TextUtils.isEmpty(className)) {
                        return "." + className.split(" ")[0] + "@text";
                    }
                }
            }
        }
        
        return "";
    }

    /**
     * The first stage returns the first selector whose first match has 1–199 characters of text.
     * The second stage checks keywords on elements with at most three children, whose text must
     * contain the keyword case-sensitively. Text over 50 characters is accepted only for the two
     * description keywords. The selector comes from the element's first class, then its parent's
     * class plus the tag, then the bare tag.
     */
    private static String findMetadataRule(Document doc, String[] selectors, String[] keywords) {
        for (String selector : selectors) {
            Element el = doc.selectFirst(selector);
            if (el != null) {
                String text = el.text().trim();
                if (!TextUtils.isEmpty(text) && text.length() < 200 && text.length() > 0) {
                    return selector + "@text";
                }
            }
        }

        for (String keyword : keywords) {
            Elements matches = doc.select("*:contains(" + keyword + ")");
            for (Element el : matches) {
                if (el.children().size() <= 3) {
                    String text = el.text().trim();
                    if (text.contains(keyword) && text.length() < 200 && text.length() > 0) {
                        if (text.length() > 50 && !keyword.contains("简介") && !keyword.contains("剧情")) {
                            continue;
                        }
                        String className = el.className();
                        if (!TextUtils.isEmpty(className)) {
                            String cls = className.split(" ")[0];
                            return "." + cls + "@text";
                        }
                        Element parent = el.parent();
                        if (parent != null && !TextUtils.isEmpty(parent.className())) {
                            String parentCls = parent.className().split(" ")[0];
                            return "." + parentCls + " " + el.tagName() + "@text";
                        }
                        return el.tagName() + "@text";
                    }
                }
            }
        }

        return "";
    }

    /**
     * Picks the candidate with the most links, at least three, keeping the earliest on ties. An id
     * gives "#id li", a class gives ".c li, .c .item", and neither gives "tag > li". With no
     * candidate, a broad union of link paths and item classes is returned, so the list rule is
     * never empty.
     */
    private static String fallbackListRule(Document doc) {
        Elements candidates = doc.select("ul, ol, div[class*=list], div[class*=item], div[class*=grid]");
        Element best = null;
        int bestScore = 0;
        for (Element el : candidates) {
            int links = el.select("a[href]").size();
            if (links > bestScore && links >= 3) {
                bestScore = links;
                best = el;
            }
        }
        if (best != null) {
            String tag = best.tagName();
            String className = best.className();
            String id = best.id();
            if (!TextUtils.isEmpty(id)) return "#" + id + " li";
            if (!TextUtils.isEmpty(className)) {
                String[] classes = className.split(" ");
                if (classes.length > 0) return "." + classes[0] + " li, ." + classes[0] + " .item";
            }
            return tag + " > li";
        }
        return "a[href*=/vod/], a[href*=/video/], a[href*=/movie/], .item, .video-item";
    }

    /**
     * Returns tag#id, tag.firstClass or ".ancestorFirstClass tag", in that order of preference. An
     * anchor with no id or class inside an item classed "hl-list-item x" gives ".hl-list-item a".
     * A bare tag is the result when the ancestor is missing, classless or the element itself.
     */
    private static String buildElementSelector(Element el, Element ancestor) {
        if (el == null) return "";

        String tag = el.tagName();
        String className = el.className();
        String id = el.id();

        if (!TextUtils.isEmpty(id)) {
            return tag + "#" + id;
        }

        if (!TextUtils.isEmpty(className)) {
            String[] classes = className.split(" ");
            if (classes.length > 0 && !TextUtils.isEmpty(classes[0])) {
                return tag + "." + classes[0];
            }
        }

        if (ancestor != null && !el.equals(ancestor)) {
            String ancestorClass = ancestor.className();
            if (!TextUtils.isEmpty(ancestorClass)) {
                String[] classes = ancestorClass.split(" ");
                if (classes.length > 0) {
                    return "." + classes[0] + " " + tag;
                }
            }
        }

        return tag;
    }

    /**
     * Scores each link: +5 for a detail-like path (counted once), +3 if it wraps an image, +2 for
     * text of two or more characters, and +1 for a title. A poster link to a detail-like path with
     * no text scores 8, and a text link to the same path scores 7. Scores start at 0 against an
     * initial -1, so the first link is always taken before any later link beats it.
     */
    private static Element findDetailLink(Element item) {
        if (item == null) return null;

        String[] patterns = {"/vod/", "/video/", "/movie/", "/detail/", "/play/", "/content/",
            "/show/", "/info/", "/view/", "/film/", "/drama/", "/tv/", "/anime/"};

        Elements links = item.select("a[href]");
        Element best = null;
        int bestScore = -1;

        for (Element link : links) {
            String href = link.attr("href");
            int score = 0;

            for (String pattern : patterns) {
                if (href.contains(pattern)) {
                    score += 5;
                    break;
                }
            }

            Elements imgs = link.select("img");
            if (imgs.size() > 0) score += 3;

            String text = link.text();
            if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                score += 2;
            }

            if (!TextUtils.isEmpty(link.attr("title"))) {
                score += 1;
            }

            if (score > bestScore) {
                bestScore = score;
                best = link;
            }
        }

        if (best == null && !links.isEmpty()) {
            for (Element link : links) {
                String text = link.text();
                if (!TextUtils.isEmpty(text)) return link;
            }
        }

        return best;
    }

    private static String getBaseUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() +
                    (u.getPort() != -1 && u.getPort() != 80 && u.getPort() != 443 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            String cleaned = url;
            if (cleaned.startsWith("http://")) cleaned = cleaned.substring(7);
            else if (cleaned.startsWith("https://")) cleaned = cleaned.substring(8);
            int slash = cleaned.indexOf("/");
            return "https://" + (slash > 0 ? cleaned.substring(0, slash) : cleaned);
        }
    }

    private static String extractDomain(String url) {
        if (TextUtils.isEmpty(url)) return "未知网站";
        String domain = url.replaceAll("https?://", "");
        int dot = domain.indexOf(".");
        if (dot > 0) return domain.substring(0, dot);
        return domain;
    }

    /**
     * An absolute input starting with "http" is returned as is. Otherwise the two parts are joined
     * with exactly one slash. Paths are not normalised: "?wd=1" becomes base + "/?wd=1", and
     * "../x" keeps its dots.
     */
    private static String resolveUrl(String base, String relative) {
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(relative)) return relative;
        if (relative.startsWith("http")) return relative;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (relative.startsWith("/")) return base + relative;
        return base + "/" + relative;
    }
}
