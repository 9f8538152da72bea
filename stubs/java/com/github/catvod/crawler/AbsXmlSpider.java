// Stand-in for the catvod built-in type 0 spider (library not served): a video-CMS site answering
// in XML (<rss><list><video>…</video></list><class><ty/></class></rss>), turned here into the JSON
// API's envelope; the requests are CmsSpider's.
package com.github.catvod.crawler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class AbsXmlSpider extends CmsSpider {

    // <video>子元素 -> JSON接口字段
    private static final String[][] FIELDS = {
            {"id", "vod_id"}, {"tid", "type_id"}, {"name", "vod_name"}, {"type", "type_name"},
            {"pic", "vod_pic"}, {"lang", "vod_lang"}, {"area", "vod_area"}, {"year", "vod_year"},
            {"note", "vod_remarks"}, {"actor", "vod_actor"}, {"director", "vod_director"},
            {"des", "vod_content"}, {"last", "vod_time"}};

    @Override
    protected JSONObject parse(String body) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.trim().getBytes(StandardCharsets.UTF_8)));
        JSONObject result = new JSONObject();
        NodeList lists = doc.getElementsByTagName("list");
        JSONArray videos = new JSONArray();
        if (lists.getLength() > 0) {
            Element list = (Element) lists.item(0);
            result.put("page", list.getAttribute("page"));
            result.put("pagecount", list.getAttribute("pagecount"));
            result.put("limit", list.getAttribute("pagesize"));
            result.put("total", list.getAttribute("recordcount"));
            NodeList items = list.getElementsByTagName("video");
            for (int i = 0; i < items.getLength(); i++) {
                videos.put(video((Element) items.item(i)));
            }
        }
        result.put("list", videos);
        JSONArray classes = new JSONArray();
        NodeList tys = doc.getElementsByTagName("ty");
        for (int i = 0; i < tys.getLength(); i++) {
            Element ty = (Element) tys.item(i);
            classes.put(new JSONObject().put("type_id", ty.getAttribute("id")).put("type_name", ty.getTextContent().trim()));
        }
        result.put("class", classes);
        return result;
    }

    private static JSONObject video(Element v) throws Exception {
        JSONObject item = new JSONObject();
        for (String[] f : FIELDS) {
            NodeList n = v.getElementsByTagName(f[0]);
            if (n.getLength() > 0) item.put(f[1], n.item(0).getTextContent().trim());
        }
        StringBuilder from = new StringBuilder();
        StringBuilder urls = new StringBuilder();
        NodeList dds = v.getElementsByTagName("dd");
        for (int i = 0; i < dds.getLength(); i++) {
            Node dd = dds.item(i);
            if (i > 0) {
                from.append("$$$");
                urls.append("$$$");
            }
            from.append(((Element) dd).getAttribute("flag"));
            urls.append(dd.getTextContent().trim());
        }
        if (dds.getLength() > 0) {
            item.put("vod_play_from", from.toString());
            item.put("vod_play_url", urls.toString());
        }
        return item;
    }
}
