/*
 * Holds one source's scraping and playback settings as plain public string fields, and converts
 * them to and from a flat JSON object. fromJson and toJson use the same key for every field, so an
 * object written by toJson and read back by fromJson yields the same values. Every field starts as
 * an empty string except playType, which has a fixed default. fromJson supplies the same defaults
 * when a key is absent. No field is validated, so callers get empty strings rather than nulls for
 * unset rules.
 */
package com.fentafen.rule;

import org.json.JSONObject;

public class SourceRule {
    /**
     * Fields default to empty strings so a SourceRule built with the constructor, not from JSON,
     * never holds null rule text.
     */
    public String ruleName = "";
    public String baseUrl = "";
    public String requestHeader = "";
    /**
     * This default must match the fallback passed to optString in fromJson, or rules built in code
     * and rules loaded without a playType would differ.
     */
    public String playType = "直链";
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
    public String jsVariableName = "";
    public String lineListRule = "";
    public String lineNameRule = "";
    public String lineUrlRule = "";
    public String episodeListRule = "";
    public String episodeNameRule = "";
    public String episodeUrlRule = "";
    public String episodeListContainerRule = "";
    public String parseRule = "";
    public String playUrlRule = "";
    public String playHeader = "";
    public String keyWordRule = "";
    public String filterRule = "";
    public String crawlerRule = "";
    
    /**
     * Reads each field with optString, so a missing key becomes an empty string instead of
     * throwing. A null json argument throws on the first read. Keys not listed here are ignored.
     */
    public static SourceRule fromJson(JSONObject json) {
        SourceRule rule = new SourceRule();
        rule.ruleName = json.optString("ruleName");
        rule.baseUrl = json.optString("baseUrl");
        rule.requestHeader = json.optString("requestHeader");
        // The only field read with an explicit fallback: an absent playType keeps the same default
        // as the field initializer, not an empty string.
        rule.playType = json.optString("playType", "直链");
        rule.searchUrl = json.optString("searchUrl");
        rule.listRule = json.optString("listRule");
        rule.nameRule = json.optString("nameRule");
        rule.picRule = json.optString("picRule");
        rule.descRule = json.optString("descRule");
        rule.areaRule = json.optString("areaRule");
        rule.actorRule = json.optString("actorRule");
        rule.directorRule = json.optString("directorRule");
        rule.statusRule = json.optString("statusRule");
        rule.yearRule = json.optString("yearRule");
        rule.detailUrlRule = json.optString("detailUrlRule");
        rule.lineListRule = json.optString("lineListRule");
        rule.lineNameRule = json.optString("lineNameRule");
        rule.lineUrlRule = json.optString("lineUrlRule");
        rule.episodeListRule = json.optString("episodeListRule");
        rule.episodeNameRule = json.optString("episodeNameRule");
        rule.episodeUrlRule = json.optString("episodeUrlRule");
        rule.episodeListContainerRule = json.optString("episodeListContainerRule");
        rule.parseRule = json.optString("parseRule");
        rule.playUrlRule = json.optString("playUrlRule");
        rule.playHeader = json.optString("playHeader");
        rule.keyWordRule = json.optString("keyWordRule");
        rule.filterRule = json.optString("filterRule");
        rule.jsVariableName = json.optString("jsVariableName");
        rule.crawlerRule = json.optString("crawlerRule");
        return rule;
    }
    
    /**
     * Writes every field under the key fromJson reads, so the output can be parsed straight back
     * into an equal rule.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // put declares a checked JSONException. If one is thrown, the keys added before it stay in
        // the object, the rest are missing, and the partial object is still returned.
        try {
            json.put("ruleName", ruleName);
            json.put("baseUrl", baseUrl);
            json.put("requestHeader", requestHeader);
            json.put("playType", playType);
            json.put("searchUrl", searchUrl);
            json.put("listRule", listRule);
            json.put("nameRule", nameRule);
            json.put("picRule", picRule);
            json.put("descRule", descRule);
            json.put("areaRule", areaRule);
            json.put("actorRule", actorRule);
            json.put("directorRule", directorRule);
            json.put("statusRule", statusRule);
            json.put("yearRule", yearRule);
            json.put("detailUrlRule", detailUrlRule);
            json.put("lineListRule", lineListRule);
            json.put("lineNameRule", lineNameRule);
            json.put("lineUrlRule", lineUrlRule);
            json.put("episodeListRule", episodeListRule);
            json.put("episodeNameRule", episodeNameRule);
            json.put("episodeUrlRule", episodeUrlRule);
            json.put("episodeListContainerRule", episodeListContainerRule);
            json.put("parseRule", parseRule);
            json.put("playUrlRule", playUrlRule);
            json.put("playHeader", playHeader);
            json.put("keyWordRule", keyWordRule);
            json.put("filterRule", filterRule);
            json.put("jsVariableName", jsVariableName);
            json.put("crawlerRule", crawlerRule);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
