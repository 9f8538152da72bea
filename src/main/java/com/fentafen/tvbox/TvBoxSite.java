/*
 * Plain holder of one site's settings as public fields, with no logic; each field is set directly
 * by whoever fills it.
 */
package com.fentafen.tvbox;

import org.json.JSONObject;

import java.util.List;

// 一个TVBox站点（由TvBoxConfig.parseConfig从配置的sites数组填充）
public class TvBoxSite {
    public String key;
    public String name;
    public int type;
    public String api;
    public boolean searchable;
    public boolean quickSearch;
    public boolean filterable;
    public String playerUrl;
    public String jar;
    public List<String> categories;
    public JSONObject ext;
    public String extStr;
}
