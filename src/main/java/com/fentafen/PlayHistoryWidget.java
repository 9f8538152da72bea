/*
 * Shows the three most recent play-history entries as a stack of cards in a home-screen widget,
 * and turns a tap on a card into a PlayActivity launch that resumes that entry. onUpdate calls
 * getPlayHistory, which parses a JSON array file at a fixed storage path and sorts it newest
 * first. For each entry, onUpdate inflates a card, transforms it by position, loads a cover cached
 * under a file named by the URL's hash, and attaches a PendingIntent built by playIntent.
 * updateWidget triggers the rebuild by broadcast from elsewhere, and MinePage reuses playIntent.
 * Read or parse failures give an empty history; other failures skip only that widget id.
 */
package com.fentafen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class PlayHistoryWidget extends AppWidgetProvider {
    private static final String TAG = "PlayHistoryWidget";
    /**
     * onUpdate only reads this directory. A file name is the decimal String.hashCode of the cover
     * URL, and since that hash can be negative a name may start with a minus sign.
     */
    private static final String WIDGET_COVER_DIR = "/storage/emulated/0/CH工具箱/电影/widget_covers/";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets fresh views and rereads the file; an exception for one id is printed
        // and the loop goes on to the next.
        for (int appWidgetId : appWidgetIds) {
            try {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play_history);
                List<MinePage.PlayHistoryItem> historyList = getPlayHistory();
                // addView appends, so the cards from the previous update must be removed first.
                views.removeAllViews(R.id.widget_list_container);
                // Example: five history entries give three cards; none gives the single
                // placeholder row.
                int totalItems = Math.min(historyList.size(), 3);

                if (totalItems == 0) {
                    RemoteViews emptyView = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
                    emptyView.setTextViewText(android.R.id.text1, " 暂无记录");
                    emptyView.setTextColor(android.R.id.text1, 0xFFAAAAAA);
                    views.addView(R.id.widget_list_container, emptyView);
                } else {
                    // 倒序添加：2 -> 1 -> 0，第 0 项最后加入
                    for (int i = totalItems - 1; i >= 0; i--) {
                        MinePage.PlayHistoryItem item = historyList.get(i);
                        // The position index picks the transform: the newest card stays flat at
                        // full size, and older ones tilt, shrink and shift right.
                        RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

                        // 按位置设置旋转、缩放和左边距
                        if (i == 0) {
                            // 第一张: 标准
                            itemView.setFloat(R.id.item_container, "setRotation", 0f);
                            itemView.setFloat(R.id.item_container, "setScaleX", 1f);
                            itemView.setFloat(R.id.item_container, "setScaleY", 1f);
                            // setViewLayoutMargin exists only from API 31; below that every card
                            // keeps the layout's own margin and the cards differ only in rotation
                            // and scale.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) itemView.setViewLayoutMargin(R.id.item_container, RemoteViews.MARGIN_LEFT, 0, TypedValue.COMPLEX_UNIT_PX);
                        } else if (i == 1) {
                            // 第二张: 右移一点，旋转一点
                            itemView.setFloat(R.id.item_container, "setRotation", 10f); // 旋转 10度
                            itemView.setFloat(R.id.item_container, "setScaleX", 0.9f);
                            itemView.setFloat(R.id.item_container, "setScaleY", 0.9f);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) itemView.setViewLayoutMargin(R.id.item_container, RemoteViews.MARGIN_LEFT, 60, TypedValue.COMPLEX_UNIT_PX); // 左边距60px
                        } else if (i == 2) {
                            // 第三张: 更右更旋
                            itemView.setFloat(R.id.item_container, "setRotation", 16f); // 旋转 16度
                            itemView.setFloat(R.id.item_container, "setScaleX", 0.8f);
                            itemView.setFloat(R.id.item_container, "setScaleY", 0.8f);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) itemView.setViewLayoutMargin(R.id.item_container, RemoteViews.MARGIN_LEFT, 120, TypedValue.COMPLEX_UNIT_PX); // 左边距120px
                        }

                        // 图片加载逻辑
                        String picUrl = item.pic;
                        // pic comes from optString in getPlayHistory, so for those items it is
                        // never null here.
                        int hashCode = picUrl.hashCode();
                        String fileName = String.valueOf(hashCode);
                        File coverFile = new File(WIDGET_COVER_DIR, fileName);

                        // A missing or empty file, a file BitmapFactory cannot decode, and a
                        // decode exception all fall back to the gallery icon.
                        if (coverFile.exists() && coverFile.length() > 0) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                                if (bitmap != null) {
                                    itemView.setImageViewBitmap(R.id.item_cover, bitmap);
                                } else {
                                    itemView.setImageViewResource(R.id.item_cover, android.R.drawable.ic_menu_gallery);
                                }
                            } catch (Exception e) {
                                itemView.setImageViewResource(R.id.item_cover, android.R.drawable.ic_menu_gallery);
                            }
                        } else {
                            itemView.setImageViewResource(R.id.item_cover, android.R.drawable.ic_menu_gallery);
                        }

                        // 点击 Intent 设置 (完整参数传递)
                        Intent fillInIntent = playIntent(context, item);

                        // NEW_TASK is needed because the widget host starts the activity from
                        // outside any activity task.
                        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The request code is the card's position (0 to 2), so the three intents,
                        // which differ only in extras, get separate PendingIntents.
                        // FLAG_UPDATE_CURRENT then replaces the extras at that position with the
                        // newest entry on each update.
                        itemView.setOnClickPendingIntent(R.id.item_container, createPendingIntent(context, fillInIntent, i));
                        views.addView(R.id.widget_list_container, itemView);
                    }
                }
                // Reached only when every step above succeeded; otherwise this id keeps its
                // previous views.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing file gives an empty list; so does any read or parse exception, even one thrown after
     * some items were added, because the sort is then skipped but the partial list is still
     * returned.
     */
    private List<MinePage.PlayHistoryItem> getPlayHistory() {
        List<MinePage.PlayHistoryItem> historyList = new ArrayList<>();
        try {
            File historyFile = new File("/storage/emulated/0/CH工具箱/电影/jlww.txt");
            if (!historyFile.exists()) return historyList;
            BufferedReader reader = new BufferedReader(new FileReader(historyFile));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) content.append(line);
            reader.close();

            // An entry that is not a JSON object is skipped. A file that is not a JSON array stops
            // at the catch and gives an empty list.
            JSONArray array = new JSONArray(content.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                // Missing keys give empty strings and zero numbers, except sourceName and
                // playMode, which get the defaults shown.
                String name = obj.optString("name");
                String pic = obj.optString("pic");
                String m3u8List = obj.optString("m3u8List");
                int episode = obj.optInt("episode", 0);
                long pos = obj.optLong("pos", 0);
                long dur = obj.optLong("dur", 0);
                String sourceName = obj.optString("sourceName", "默认源");
                long lastExitTime = obj.optLong("lastExitTime", 0);
                String desc = obj.optString("desc");
                String subtitle = obj.optString("subtitle");
                String playMode = obj.optString("playMode", "xml");
                String detailUrl = obj.optString("detailUrl");
                String sourceRuleJson = obj.optString("sourceRuleJson");
                String lineName = obj.optString("lineName");
                int lineIndex = obj.optInt("lineIndex", 0);
                String realPlayUrl = obj.optString("realPlayUrl", "");

                // 解析本地缓存字段
                boolean isLocalCache = obj.optBoolean("isLocalCache", false);
                String localFilePath = obj.optString("localFilePath");
                String localEpisodesJson = obj.optString("localEpisodesJson");

                historyList.add(new MinePage.PlayHistoryItem(
                        name, pic, m3u8List, episode, pos, dur, sourceName, lastExitTime,
                        desc, subtitle, playMode,
                        detailUrl, sourceRuleJson, lineName, lineIndex, realPlayUrl,
                        isLocalCache, localFilePath, localEpisodesJson
                ));
            }
            // Sorts descending by lastExitTime, for example 100, 300, 200 becomes 300, 200, 100;
            // the sort is stable, so equal times keep their file order.
            Collections.sort(historyList, (o1, o2) -> Long.compare(o2.lastExitTime, o1.lastExitTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return historyList;
    }

    /** MinePage reopens its entries with the same intent. */
    static Intent playIntent(Context context, MinePage.PlayHistoryItem item) {
        // These extra keys are what PlayActivity reads; the saved position goes out as "seekTo".
        Intent fillInIntent = new Intent(context, PlayActivity.class);
        fillInIntent.putExtra("title", item.name);
        fillInIntent.putExtra("cover", item.pic);
        fillInIntent.putExtra("m3u8List", item.m3u8List);
        fillInIntent.putExtra("seekTo", item.pos);
        fillInIntent.putExtra("episode", item.episode);
        fillInIntent.putExtra("sourceName", item.sourceName);
        fillInIntent.putExtra("desc", item.desc);
        fillInIntent.putExtra("subtitle", item.subtitle);
        fillInIntent.putExtra("playMode", item.playMode);
        fillInIntent.putExtra("detailUrl", item.detailUrl);
        fillInIntent.putExtra("sourceRuleJson", item.sourceRuleJson);
        fillInIntent.putExtra("lineIndex", item.lineIndex);
        fillInIntent.putExtra("lineName", item.lineName);
        fillInIntent.putExtra("realPlayUrl", item.realPlayUrl);

        // 本地缓存记录：传递本地模式标识和参数
        if (item.isLocalCache) {
            // Local fields are sent only for cached entries, and an empty path or episode JSON is
            // left out, so the receiver sees the extra as absent rather than empty.
            // "currentEpisode" repeats the episode under the key used in local mode.
            fillInIntent.putExtra("localMode", true);
            if (!TextUtils.isEmpty(item.localFilePath)) {
                fillInIntent.putExtra("localFilePath", item.localFilePath);
            }
            if (!TextUtils.isEmpty(item.localEpisodesJson)) {
                fillInIntent.putExtra("localEpisodesJson", item.localEpisodesJson);
            }
            // 传递当前集数（本地缓存也需要知道当前播哪集）
            fillInIntent.putExtra("currentEpisode", item.episode);
        }
        return fillInIntent;
    }

    private PendingIntent createPendingIntent(Context context, Intent intent, int requestCode) {
        // Same mutability rule as the service notification: FLAG_IMMUTABLE only from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE, addressed to this provider, carrying every current id of
     * it, for onUpdate to rebuild. Any exception is swallowed.
     */
    public static void updateWidget(Context context) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, PlayHistoryWidget.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The explicit component makes this update reach only this provider, and the id array
            // tells onUpdate which widgets to rebuild.
            updateIntent.setComponent(widgetComponent);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            context.sendBroadcast(updateIntent);
        } catch (Exception e) { }
    }
}
