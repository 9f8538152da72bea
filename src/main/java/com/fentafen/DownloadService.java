/*
 * Runs a foreground service that downloads video episodes through a shared download manager, keeps
 * one JSON file of download records on external storage and shows one notification per task.
 * Callers enter through startDownload, pauseTask, resumeTask, retryDownload and
 * deleteTaskCompletely. When no real play URL is given, startDownload first resolves one on a
 * background thread through the site's spider, then calls itself again on the main thread. The
 * static taskMap ties the manager's listener callbacks back to DownloadItem records, and each
 * status change is written to the record file and pushed to the task's notification. When a task
 * pauses, fails, finishes or is deleted, checkStopService stops the service two seconds later if
 * no task in taskMap is still downloading.
 */
package com.fentafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.github.catvod.crawler.Spider;
import com.jeffmony.downloader.VideoDownloadConfig;
import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.listener.DownloadListener;
import com.jeffmony.downloader.model.VideoTaskItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * Known tasks keyed by the URL handed to the download manager: realPlayUrl when set, otherwise
     * url. Listener callbacks look items up by VideoTaskItem.getUrl(), so the key must be exactly
     * the URL the task was started with. It is static, so the service instance and the static
     * entry points share it.
     */
    private static final ConcurrentHashMap<String, DownloadItem> taskMap = new ConcurrentHashMap();
    /**
     * Notification id per taskId, filled whenever a task notification is posted, so
     * cancelTaskNotification and cancelAllTaskNotifications can find the ids already shown.
     */
    private static final ConcurrentHashMap<String, Integer> taskNotifIdMap = new ConcurrentHashMap();
    /**
     * Notification posts, toasts, the delayed restarts in restoreTasks and the delayed stop check
     * all run on the main looper through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs spider resolution off the main thread; a cached pool creates threads as requests arrive
     * and reuses idle ones.
     */
    private static final ExecutorService resolveExecutor = Executors.newCachedThreadPool();
    /**
     * Volatile, so the unlocked first check in initVideoDownloader sees the write made inside the
     * lock.
     */
    private static volatile boolean sInitialized = false;
    private static final Object initLock = new Object();

    /**
     * Single record file for all tasks, read and rewritten as a whole by the record helpers below.
     */
    public static final String RECORD_FILE_PATH = "/storage/emulated/0/CH工具箱/电影/download_records.json";
    public static final String ROOT_DIR = "/storage/emulated/0/CH工具箱/电影/";
    /**
     * Cache root given to the download manager; clearCacheForUrl scans only its direct children.
     */
    public static final String BASE_CACHE_DIR = "/storage/emulated/0/CH工具箱/电影/缓存/";
    /**
     * Values of the "action" extra carried by the notification buttons and dispatched in
     * onStartCommand.
     */
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_RESUME = "ACTION_RESUME";

    private static final String CHANNEL_ID = "download_channel";
    private static final String CHANNEL_ID_TASKS = "download_task_channel";
    /**
     * Id of the foreground service notification; task notifications use ids derived from the
     * taskId hash instead.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1001;
    /**
     * Set in onCreate and in initVideoDownloader; the notification helpers and clearCacheForUrl
     * return early while it is null.
     */
    private static Context appContext;

    /**
     * One download record. toJsonObject and readDownloadRecords copy it field by field, so a new
     * field must be added to both to survive a restart. The status values used here are
     * "downloading", "paused", "completed" and "error".
     */
    public static class DownloadItem {
        public String cover;
        public String detailUrl;
        public long downloadedBytes;
        /**
         * Segment counts, used for progress when the byte total is unknown.
         */
        public int downloadedTs;
        public int episodeIndex;
        public String episodeName;
        public String filePath;
        public int lineIndex;
        public String lineName;
        public String name;
        public String pic;
        public String realPlayUrl;
        public File saveDir;
        public String sourceName;
        public String status;
        /**
         * Built in startDownload as name###sourceName###episodeIndex, for example
         * "Film###SiteA###3"; it identifies the record in the file and the task's notification.
         */
        public String taskId;
        public long totalBytes;
        public int totalTs;
        public String url;
    }

    /**
     * Not bindable; callers use the static methods or start intents instead.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * appContext must be set before restoreTasks, because the notification helpers return early
     * while it is null. Channels are created before any notification is posted, because on Android
     * 8 and later a notification sent to a missing channel is not shown.
     */
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        createAllDirs();
        initVideoDownloader(this);
        createNotificationChannels();
        restoreTasks();
        // A service started with startForegroundService must call startForeground soon after,
        // which this does on creation.
        startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification(this, "下载服务运行中"));
    }

    /**
     * Reloads every record that is not completed and has a url into taskMap, so later callbacks
     * can find it, and re-posts its notification. Paused and failed records only get a
     * notification. Records saved as downloading are also handed back to the manager.
     */
    private void restoreTasks() {
        List<DownloadItem> records = readDownloadRecords();
        for (DownloadItem item : records) {
            if (!"completed".equals(item.status) && !TextUtils.isEmpty(item.url)) {
                // Records written without a saveDir fall back to the root download folder.
                if (item.saveDir == null) item.saveDir = new File(ROOT_DIR);

                // Same key rule as startDownload, so callbacks for the restarted task match this
                // entry.
                final String playUrl = !TextUtils.isEmpty(item.realPlayUrl) ? item.realPlayUrl : item.url;
                taskMap.put(playUrl, item);
                
                int percent = getProgressPercent(item);
                showTaskNotification(item, getStatusText(item), percent, "downloading".equals(item.status), false);

                // Unfinished downloads are restarted shortly after the service comes up
                if ("downloading".equals(item.status)) {
                    mainHandler.postDelayed(() -> {
                        // The lambda runs half a second later, so it checks again that a context
                        // is still available.
                        if (appContext == null) return;
                        VideoTaskItem task = new VideoTaskItem(playUrl);
                        task.setFileName(item.episodeName);
                        task.setSaveDir(item.saveDir.getAbsolutePath());
                        VideoDownloadManager.getInstance().startDownload(task);
                    }, 500);
                }
            }
        }
    }

    /**
     * Configures the download manager and its global listener at most once per process. The check
     * is repeated inside the lock, so two threads that both pass the first check cannot configure
     * it twice.
     */
    private static void initVideoDownloader(Context context) {
        if (sInitialized) return;
        synchronized (initLock) {
            if (sInitialized) return;
            appContext = context.getApplicationContext();

            // The cache directory is created before the manager is configured with it.
            File cacheDir = new File(BASE_CACHE_DIR);
            if (!cacheDir.exists()) cacheDir.mkdirs();

            // Both timeouts are 120000 ms, three downloads run at once, certificate errors are not
            // ignored, and M3U8 segments are merged into one output file.
            VideoDownloadConfig config = new VideoDownloadManager.Build(appContext)
                    .setCacheRoot(BASE_CACHE_DIR)
                    .setTimeOut(120000, 120000)
                    .setConcurrentCount(3)
                    .setIgnoreCertErrors(false)
                    .setShouldM3U8Merged(true)
                    .buildConfig();

            VideoDownloadManager.getInstance().initConfig(config);

            // Every callback maps the manager's task back to a DownloadItem through taskMap. Tasks
            // missing from the map only trigger the stop check, in the pause, error and success
            // callbacks.
            VideoDownloadManager.getInstance().setGlobalDownloadListener(new DownloadListener() {
                public void onDownloadDefault(VideoTaskItem item) {}

                // If the item was marked paused while still queued, the task is paused again at
                // once, so a pause issued before the download began holds. Prepare and start
                // follow the same rule.
                public void onDownloadPending(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        if ("paused".equals(d.status)) {
                            VideoDownloadManager.getInstance().pauseDownloadTask(item.getUrl());
                            return;
                        }
                        updateTaskNotification(d, "等待中", 0, false, true);
                    }
                }

                public void onDownloadPrepare(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        if ("paused".equals(d.status)) {
                            VideoDownloadManager.getInstance().pauseDownloadTask(item.getUrl());
                            return;
                        }
                        updateTaskNotification(d, "准备中", 0, false, true);
                    }
                }

                public void onDownloadStart(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        if ("paused".equals(d.status)) {
                            VideoDownloadManager.getInstance().pauseDownloadTask(item.getUrl());
                            return;
                        }
                        // The start callback is where a task's status is set to downloading and
                        // persisted.
                        d.status = "downloading";
                        saveDownloadRecord(appContext, d);
                        updateTaskNotification(d, "下载中 0%", 0, false, true);
                    }
                }

                // Copies byte and segment counts from the manager and truncates its float percent,
                // e.g. 42.9 becomes 42. The whole record file is rewritten on every progress tick.
                public void onDownloadProgress(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d == null) return;
                    d.downloadedBytes = item.getDownloadSize();
                    d.totalBytes = item.getTotalSize();
                    d.totalTs = item.getTotalTs();
                    d.downloadedTs = item.getCurTs();
                    int percent = (int) item.getPercent();
                    // With percent 0 and ongoing true, updateTaskNotification shows an
                    // indeterminate bar instead of an empty one.
                    updateTaskNotification(d, d.episodeName + " " + percent + "%", percent, false, true);
                    saveDownloadRecord(appContext, d);
                }

                public void onDownloadSpeed(VideoTaskItem item) {
                }

                public void onDownloadPause(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        d.status = "paused";
                        saveDownloadRecord(appContext, d);
                        // Percent from bytes only, e.g. 30 MB of 120 MB gives 25; it is 0 while
                        // the total is unknown, and segment counts are not consulted here.
                        int percent = d.totalBytes > 0 ? (int) (d.downloadedBytes * 100 / d.totalBytes) : 0;
                        updateTaskNotification(d, d.episodeName + " 已暂停", percent, false, false);
                    }
                    // Runs even when the item is unknown, so a stray pause can still let the
                    // service stop.
                    checkStopService(appContext);
                }

                public void onDownloadError(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        d.status = "error";
                        saveDownloadRecord(appContext, d);
                        // Not ongoing, so the user can dismiss the error notification.
                        updateTaskNotification(d, d.episodeName + " 下载出错", 0, false, false);
                        showToastOnMainThread(appContext, d.episodeName + " 下载出错");
                    }
                    checkStopService(appContext);
                }

                // Stores the final size and path and takes saveDir from the real output file's
                // parent, so deleteTaskCompletely can find it. The record stays in the file with
                // status completed, which restoreTasks skips.
                public void onDownloadSuccess(VideoTaskItem item) {
                    DownloadItem d = taskMap.get(item.getUrl());
                    if (d != null) {
                        d.status = "completed";
                        d.totalBytes = item.getTotalSize();
                        d.downloadedBytes = item.getTotalSize();
                        d.filePath = item.getFilePath();
                        if (!TextUtils.isEmpty(d.filePath)) d.saveDir = new File(d.filePath).getParentFile();
                        saveDownloadRecord(appContext, d);
                        // updateTaskNotification recomputes the indeterminate flag from percent
                        // and ongoing: with 100 and false it becomes false, so a full bar is
                        // shown.
                        updateTaskNotification(d, d.episodeName + " 下载完成", 100, true, false);
                        showToastOnMainThread(appContext, d.episodeName + " 下载完成");
                    }
                    // The entry leaves taskMap even when no matching item was found.
                    taskMap.remove(item.getUrl());
                    checkStopService(appContext);
                }
            });

            sInitialized = true;
        }
    }

    /**
     * Validates the URL, skips a task already downloading, resolves a real play URL when none is
     * given, then builds and persists the item, posts its notification, hands it to the manager
     * and starts the service.
     */
    public static void startDownload(Context context, String name, String pic, String sourceName, int episodeIndex, String episodeName, String url, List<?> allEpisodes, int lineIndex, String lineNames, String detailUrl, String siteKey, String routeUrl, String routeName, String realPlayUrl) {
        if (TextUtils.isEmpty(url)) {
            showToastOnMainThread(context, "下载地址无效");
            return;
        }
        initVideoDownloader(context.getApplicationContext());

        // Only a task already downloading is rejected; a paused or failed entry under the same key
        // is replaced by a new item below.
        String key = !TextUtils.isEmpty(realPlayUrl) ? realPlayUrl : url;
        if (taskMap.containsKey(key)) {
            DownloadItem existing = taskMap.get(key);
            if (existing != null && "downloading".equals(existing.status)) {
                showToastOnMainThread(context, "该任务已在下载队列中");
                return;
            }
        }

        // Without a real play URL, resolve it through the site's spider first and start again with the result
        if (TextUtils.isEmpty(realPlayUrl)) {
            final Context ctx = context.getApplicationContext();
            // The route name is passed as the line name and url as the route id to the spider.
            resolveExecutor.execute(() -> {
                String resolved = resolveRealUrl(ctx, sourceName, routeName, url);
                // The result is handled on the main thread. The recursive call passes the resolved
                // URL as both url and realPlayUrl, so it skips this branch, and the new item's url
                // becomes the resolved URL.
                mainHandler.post(() -> {
                    if (TextUtils.isEmpty(resolved)) {
                        showToastOnMainThread(context, "解析失败，无法开始下载");
                        return;
                    }
                    startDownload(context, name, pic, sourceName, episodeIndex, episodeName, resolved, allEpisodes, lineIndex, lineNames, detailUrl, siteKey, routeUrl, routeName, resolved);
                });
            });
            return;
        }

        DownloadItem item = new DownloadItem();
        item.taskId = name + "###" + sourceName + "###" + episodeIndex;
        item.name = name;
        item.pic = pic;
        // The picture is stored twice, as pic and as cover.
        item.cover = pic;
        item.sourceName = sourceName;
        item.episodeIndex = episodeIndex;
        item.episodeName = episodeName;
        item.url = url;
        item.realPlayUrl = realPlayUrl;
        item.lineIndex = lineIndex;
        item.lineName = routeName;
        item.detailUrl = detailUrl;
        item.status = "downloading";
        
        // Folder per title and source, e.g. name "A/B" and source "S:1" give ROOT_DIR + "A_B_S_1".
        String saveDirPath = ROOT_DIR + safeFileName(name) + "_" + safeFileName(sourceName);
        item.saveDir = new File(saveDirPath);

        final String playUrl = !TextUtils.isEmpty(realPlayUrl) ? realPlayUrl : url;
        // Registered before the manager starts, so callbacks that fire at once can find the item.
        taskMap.put(playUrl, item);

        saveDownloadRecord(context, item);

        showTaskNotification(item, "准备开始下载", 0, true, true);

        VideoTaskItem task = new VideoTaskItem(playUrl);
        task.setFileName(episodeName);
        task.setSaveDir(saveDirPath);
        VideoDownloadManager.getInstance().startDownload(task);

        // Started after the download is queued; onCreate calls startForeground, as Android 8 and
        // later require after startForegroundService.
        Intent intent = new Intent(context, DownloadService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns null for a missing context, source or route URL, an unknown site, a missing spider
     * or any exception; otherwise the first URL parsePlayerContentJson finds in the spider's
     * reply. startDownload calls it on a background thread.
     */
    private static String resolveRealUrl(Context ctx, String sourceName, String lineNames, String routeUrl) {
        if (ctx == null || TextUtils.isEmpty(sourceName) || TextUtils.isEmpty(routeUrl)) return null;
        try {
            TvBoxConfig config = TvBoxConfig.getInstance(ctx.getApplicationContext());
            TvBoxSite site = findSiteByKeyOrName(config.getSiteMap(), sourceName);
            if (site == null) return null;
            Spider spider = config.getCSP(site);
            if (spider == null) return null;
            // A missing line name is sent to the spider as an empty string.
            String lineName = TextUtils.isEmpty(lineNames) ? "" : lineNames;
            String json = spider.playerContent(lineName, routeUrl, new ArrayList<>());
            return parsePlayerContentJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries "url", then "playUrl", then "url" in the first element of "list". For
     * {"list":[{"url":"u1"},{"url":"u2"}]} it returns "u1". optString yields an empty string for a
     * missing key, so the emptiness checks cover both missing and empty values. Unparsable JSON
     * gives null.
     */
    private static String parsePlayerContentJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject obj = new JSONObject(json);
            String url = obj.optString("url");
            if (!TextUtils.isEmpty(url)) return url;
            String playUrl = obj.optString("playUrl");
            if (!TextUtils.isEmpty(playUrl)) return playUrl;
            JSONArray list = obj.optJSONArray("list");
            if (list != null && list.length() > 0) {
                JSONObject first = list.optJSONObject(0);
                if (first != null) {
                    String u = first.optString("url");
                    if (!TextUtils.isEmpty(u)) return u;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Matches the map key first, then scans for a site whose name equals the argument, returning
     * the first one in the map's iteration order.
     */
    private static TvBoxSite findSiteByKeyOrName(Map<String, TvBoxSite> siteMap, String keyOrName) {
        if (siteMap == null || TextUtils.isEmpty(keyOrName)) return null;
        TvBoxSite site = siteMap.get(keyOrName);
        if (site != null) return site;
        for (TvBoxSite s : siteMap.values()) {
            if (keyOrName.equals(s.name)) return s;
        }
        return null;
    }

    /**
     * Searches taskMap first, then the record file, and returns true once a match is paused and
     * saved. taskId must be non-null, since it is dereferenced for each comparison.
     */
    public static boolean pauseTask(Context context, String taskId) {
        if (context == null) return false;
        initVideoDownloader(context.getApplicationContext());
        
        // Iterating a ConcurrentHashMap key set does not throw while callbacks change the map at
        // the same time.
        for (String url : taskMap.keySet()) {
            DownloadItem item = taskMap.get(url);
            if (item != null && taskId.equals(item.taskId)) {
                VideoDownloadManager.getInstance().pauseDownloadTask(url);
                // Set before the manager's own pause callback, so the pending, prepare and start
                // callbacks re-pause the task if it was still queued.
                item.status = "paused";
                saveDownloadRecord(appContext, item);
                int percent = item.totalBytes > 0 ? (int) (item.downloadedBytes * 100 / item.totalBytes) : 0;
                updateTaskNotification(item, item.episodeName + " 已暂停", percent, false, false);
                return true;
            }
        }
        
        // A record known only from the file is re-registered in taskMap, so later callbacks for
        // its URL find it.
        List<DownloadItem> records = readDownloadRecords();
        for (DownloadItem item : records) {
            if (taskId.equals(item.taskId)) {
                String playUrl = !TextUtils.isEmpty(item.realPlayUrl) ? item.realPlayUrl : item.url;
                // The manager is asked to pause only when a url exists, but the record is marked
                // paused either way.
                if (!TextUtils.isEmpty(item.url)) {
                    VideoDownloadManager.getInstance().pauseDownloadTask(playUrl);
                }
                item.status = "paused";
                taskMap.put(playUrl, item);
                saveDownloadRecord(appContext, item);
                int percent = item.totalBytes > 0 ? (int) (item.downloadedBytes * 100 / item.totalBytes) : 0;
                updateTaskNotification(item, item.episodeName + " 已暂停", percent, false, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the task in taskMap or else the record file, marks it downloading, saves it, updates
     * its notification, ensures the service is running and hands the task to the manager again.
     * Returns false when no record matches or it has no url.
     */
    public static boolean resumeTask(Context context, String taskId) {
        if (context == null) return false;
        initVideoDownloader(context.getApplicationContext());
        
        DownloadItem targetItem = null;
        for (String url : taskMap.keySet()) {
            DownloadItem item = taskMap.get(url);
            if (item != null && taskId.equals(item.taskId)) {
                targetItem = item;
                break;
            }
        }
        
        if (targetItem == null) {
            List<DownloadItem> records = readDownloadRecords();
            for (DownloadItem item : records) {
                if (taskId.equals(item.taskId)) {
                    targetItem = item;
                    if (item.saveDir == null) item.saveDir = new File(ROOT_DIR);
                    taskMap.put(!TextUtils.isEmpty(item.realPlayUrl) ? item.realPlayUrl : item.url, item);
                    break;
                }
            }
        }
        
        if (targetItem != null && !TextUtils.isEmpty(targetItem.url)) {
            targetItem.status = "downloading";
            saveDownloadRecord(appContext, targetItem);
            
            final DownloadItem finalItem = targetItem;
            int percent = getProgressPercent(finalItem);
            // Although true is passed, updateTaskNotification recomputes the flag, so a task with
            // progress shows its percent here.
            updateTaskNotification(finalItem, "恢复下载中...", percent, true, true);
            
            if (appContext != null) {
                Intent intent = new Intent(appContext, DownloadService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
            }

            final String playUrl = !TextUtils.isEmpty(finalItem.realPlayUrl) ? finalItem.realPlayUrl : finalItem.url;
            VideoTaskItem task = new VideoTaskItem(playUrl);
            task.setFileName(finalItem.episodeName);
            // Without a saveDir the manager's own default location applies.
            if (finalItem.saveDir != null) {
                task.setSaveDir(finalItem.saveDir.getAbsolutePath());
            }
            VideoDownloadManager.getInstance().startDownload(task);
            return true;
        }
        return false;
    }

    /**
     * Removes the manager task, notification, map entry and record, then starts fresh through
     * startDownload with the saved metadata. A saved realPlayUrl is reused, so resolution runs
     * again only when it is empty, and the new item starts with zero progress under the same
     * taskId.
     */
    public static void retryDownload(Context context, DownloadItem item) {
        if (item == null || TextUtils.isEmpty(item.url)) return;
        
        final String playUrl = !TextUtils.isEmpty(item.realPlayUrl) ? item.realPlayUrl : item.url;
        try {
            // Failures from the manager are ignored, so the retry still proceeds.
            VideoDownloadManager.getInstance().deleteVideoTask(playUrl, true);
        } catch (Exception ignored) {
        }

        cancelTaskNotification(item.taskId);
        taskMap.remove(playUrl);
        removeDownloadRecord(item.taskId);
        startDownload(context, item.name, item.pic, item.sourceName, item.episodeIndex, item.episodeName, item.url, null, item.lineIndex, "", item.detailUrl, "", "", item.lineName, item.realPlayUrl);
    }

    /**
     * Same taskId always gives the same id, so later posts replace the notification. Clearing the
     * sign bit keeps it non-negative, e.g. a hash of -5 becomes 2147483643.
     */
    private static int getNotificationIdForTask(String taskId) {
        return (taskId + "_download").hashCode() & Integer.MAX_VALUE;
    }

    /**
     * Uses the indeterminate flag as given, unlike updateTaskNotification. The notification is
     * built on the calling thread and posted on the main thread.
     */
    private static void showTaskNotification(DownloadItem item, String text, int percent, boolean indeterminate, boolean ongoing) {
        if (appContext == null || item == null) return;
        int notifId = getNotificationIdForTask(item.taskId);
        taskNotifIdMap.put(item.taskId, notifId);
        Notification notification = buildTaskNotification(appContext, item, text, percent, indeterminate, ongoing);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            mainHandler.post(() -> manager.notify(notifId, notification));
        }
    }

    /**
     * Reuses the stored id or derives it, and ignores the indeterminate argument in favour of the
     * rule below.
     */
    private static void updateTaskNotification(DownloadItem item, String text, int percent, boolean indeterminate, boolean ongoing) {
        if (appContext == null || item == null) return;
        Integer notifId = taskNotifIdMap.get(item.taskId);
        if (notifId == null) {
            notifId = getNotificationIdForTask(item.taskId);
            taskNotifIdMap.put(item.taskId, notifId);
        }
        
        final int finalNotifId = notifId;
        // Shows an indeterminate bar while an ongoing task has no progress yet
        boolean indeterminateFinal = percent <= 0 && ongoing;
        Notification notification = buildTaskNotification(appContext, item, text, percent, indeterminateFinal, ongoing);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            mainHandler.post(() -> manager.notify(finalNotifId, notification));
        }
    }

    /**
     * Cancels only ids recorded in taskNotifIdMap in this process.
     */
    public static void cancelTaskNotification(String taskId) {
        if (appContext == null) return;
        Integer notifId = taskNotifIdMap.remove(taskId);
        if (notifId != null) {
            final int finalNotifId = notifId;
            NotificationManager manager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                mainHandler.post(() -> manager.cancel(finalNotifId));
            }
        }
    }

    /**
     * Called from onDestroy; cancels directly instead of posting, then forgets every id.
     */
    private static void cancelAllTaskNotifications() {
        if (appContext == null) return;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            for (Integer notifId : taskNotifIdMap.values()) {
                manager.cancel(notifId);
            }
            taskNotifIdMap.clear();
        }
    }

    /**
     * Any other status, including null, shows as waiting.
     */
    private static String getStatusText(DownloadItem item) {
        if ("downloading".equals(item.status)) return "下载中";
        if ("paused".equals(item.status)) return "已暂停";
        if ("completed".equals(item.status)) return "已完成";
        if ("error".equals(item.status)) return "错误";
        return "等待中";
    }

    /**
     * Bytes come first; otherwise segments, computed in float so the division does not truncate to
     * zero, e.g. 30 of 120 segments gives 25. The byte product is computed in long.
     */
    private static int getProgressPercent(DownloadItem item) {
        if (item.totalBytes > 0) return (int) (item.downloadedBytes * 100 / item.totalBytes);
        if (item.totalTs > 0 && item.downloadedTs > 0) return (int) ((float) item.downloadedTs / (float) item.totalTs * 100.0f);
        return 0;
    }

    /**
     * Replaces each of the nine characters \ / : * ? " < > | with an underscore and keeps all
     * others; null becomes "unknown".
     */
    private static String safeFileName(String name) {
        if (name == null) return "unknown";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * mkdirs also creates missing parent folders; its result is not checked.
     */
    private void createAllDirs() {
        new File(ROOT_DIR).mkdirs();
        new File(BASE_CACHE_DIR).mkdirs();
    }

    /**
     * Posted to the main looper, so it can be called from any thread.
     */
    private static void showToastOnMainThread(Context ctx, String msg) {
        if (ctx == null) return;
        mainHandler.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "下载服务", 2);
            channel.setShowBadge(false);
            NotificationChannel taskChannel = new NotificationChannel(CHANNEL_ID_TASKS, "下载任务", 2);
            taskChannel.setShowBadge(true);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                manager.createNotificationChannel(taskChannel);
            }
        }
    }

    /**
     * Tapping the service notification opens CacheManagerActivity.
     */
    private static Notification buildServiceNotification(Context context, String text) {
        Intent intent = new Intent(context, CacheManagerActivity.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("CH影视· 下载管理")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * The content intent carries the taskId for CacheManagerActivity. The pause and resume intents
     * target this service with request codes id+1 and id+2; extras do not count when
     * PendingIntents are compared, so distinct codes keep the two from replacing each other under
     * FLAG_UPDATE_CURRENT.
     */
    private static Notification buildTaskNotification(Context context, DownloadItem item, String statusText, int percent, boolean indeterminate, boolean ongoing) {
        Intent intent = new Intent(context, CacheManagerActivity.class);
        intent.putExtra("taskId", item.taskId);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(context, getNotificationIdForTask(item.taskId), intent, flags);
        
        Intent pauseIntent = new Intent(context, DownloadService.class);
        pauseIntent.putExtra("action", ACTION_PAUSE);
        pauseIntent.putExtra("taskId", item.taskId);
        PendingIntent pausePi = PendingIntent.getService(context, getNotificationIdForTask(item.taskId) + 1, pauseIntent, flags);
        
        Intent resumeIntent = new Intent(context, DownloadService.class);
        resumeIntent.putExtra("action", ACTION_RESUME);
        resumeIntent.putExtra("taskId", item.taskId);
        PendingIntent resumePi = PendingIntent.getService(context, getNotificationIdForTask(item.taskId) + 2, resumeIntent, flags);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_TASKS)
                .setContentTitle(item.episodeName)
                .setContentText(statusText)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pi)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        
        // A determinate bar capped at 100 when percent is positive, a spinner when indeterminate,
        // otherwise no bar.
        if (!indeterminate && percent > 0) {
            builder.setProgress(100, Math.min(percent, 100), false);
        } else if (indeterminate) {
            builder.setProgress(0, 0, true);
        }
        
        // Downloading shows a pause button, paused shows a resume button, any other status shows
        // none.
        if (!"completed".equals(item.status) && !"error".equals(item.status)) {
            if ("downloading".equals(item.status)) {
                builder.addAction(android.R.drawable.ic_media_pause, "暂停", pausePi);
            } else if ("paused".equals(item.status)) {
                builder.addAction(android.R.drawable.ic_media_play, "继续", resumePi);
            }
        }
        
        return builder.build();
    }

    /**
     * Routes the notification buttons to pauseTask and resumeTask; a plain start intent does
     * nothing further. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            String taskId = intent.getStringExtra("taskId");
            if (ACTION_PAUSE.equals(action)) {
                pauseTask(this, taskId);
            } else if (ACTION_RESUME.equals(action)) {
                resumeTask(this, taskId);
            }
        }
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification, then every recorded task notification; downloads
        // are not paused here.
        stopForeground(true);
        cancelAllTaskNotifications();
    }

    /**
     * After 2000 ms on the main thread, stops the service if no item in taskMap is downloading.
     * The map is read when the delay ends, so a task set to downloading within those two seconds
     * keeps the service running.
     */
    private static void checkStopService(Context context) {
        if (context == null) return;
        mainHandler.postDelayed(() -> {
            boolean hasDownloading = false;
            Iterator<DownloadItem> it = taskMap.values().iterator();
            while (it.hasNext()) {
                DownloadItem item = it.next();
                if ("downloading".equals(item.status)) {
                    hasDownloading = true;
                    break;
                }
            }
            if (!hasDownloading) {
                Intent intent = new Intent(context, DownloadService.class);
                context.stopService(intent);
            }
        }, 2000);
    }

    public static void saveDownloadRecord(Context context, DownloadItem item) {
        updateDownloadRecord(context, item);
    }

    /**
     * Reads the whole file, replaces the entry with this taskId and rewrites the file. Progress
     * callbacks call this on every update, so each tick rewrites the full record file. If the
     * existing content does not parse, the file is rewritten holding only this record.
     */
    private static synchronized void updateDownloadRecord(Context context, DownloadItem item) {
        try {
            File file = new File(RECORD_FILE_PATH);
            JSONArray array = new JSONArray();
            
            if (file.exists()) {
                String content = readFile(file);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        array = new JSONArray(content);
                    } catch (Exception e) {
                        array = new JSONArray();
                    }
                }
            }
            
            JSONArray newArray = new JSONArray();
            boolean found = false;
            
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Replacing in place keeps the record's position in the array; item.taskId must be
                // non-null.
                if (item.taskId.equals(obj.optString("taskId"))) {
                    newArray.put(toJsonObject(item));
                    found = true;
                } else {
                    newArray.put(obj);
                }
            }
            
            if (!found) {
                newArray.put(toJsonObject(item));
            }
            
            // Written with two-space indentation, replacing the whole file.
            writeFile(file, newArray.toString(2));
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops every entry with this taskId. Unparsable content raises an exception that is
     * swallowed, leaving the file unchanged.
     */
    public static synchronized void removeDownloadRecord(String taskId) {
        try {
            File file = new File(RECORD_FILE_PATH);
            if (file.exists()) {
                String content = readFile(file);
                if (!content.isEmpty()) {
                    JSONArray array = new JSONArray(content);
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (!taskId.equals(obj.optString("taskId"))) {
                            newArray.put(obj);
                        }
                    }
                    writeFile(file, newArray.toString(2));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Android's JSONObject.put with a null value stores no key, so a null string field is absent
     * from the file and reads back as an empty string. filePath is written as an empty string
     * instead.
     */
    public static JSONObject toJsonObject(DownloadItem item) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("taskId", item.taskId);
            obj.put("name", item.name);
            obj.put("pic", item.pic);
            obj.put("cover", item.cover);
            obj.put("episodeName", item.episodeName);
            obj.put("episodeIndex", item.episodeIndex);
            obj.put("sourceName", item.sourceName);
            obj.put("url", item.url);
            obj.put("realPlayUrl", item.realPlayUrl);
            obj.put("lineIndex", item.lineIndex);
            obj.put("lineName", item.lineName);
            obj.put("detailUrl", item.detailUrl);
            obj.put("downloadedBytes", item.downloadedBytes);
            obj.put("totalBytes", item.totalBytes);
            obj.put("status", item.status);
            obj.put("totalTs", item.totalTs);
            obj.put("downloadedTs", item.downloadedTs);
            if (item.saveDir != null) {
                obj.put("saveDir", item.saveDir.getAbsolutePath());
            }
            obj.put("filePath", item.filePath != null ? item.filePath : "");
        } catch (Exception ignored) {
        }
        return obj;
    }

    /**
     * Returns an empty list when the file is missing or empty. If parsing fails partway, the
     * records read before the error are returned.
     */
    public static List<DownloadItem> readDownloadRecords() {
        List<DownloadItem> records = new ArrayList<>();
        try {
            File file = new File(RECORD_FILE_PATH);
            if (file.exists()) {
                String content = readFile(file);
                if (!TextUtils.isEmpty(content)) {
                    JSONArray array = new JSONArray(content);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        DownloadItem item = new DownloadItem();
                        item.taskId = obj.optString("taskId");
                        item.name = obj.optString("name");
                        item.pic = obj.optString("pic");
                        item.cover = obj.optString("cover");
                        item.episodeName = obj.optString("episodeName");
                        item.episodeIndex = obj.optInt("episodeIndex");
                        item.sourceName = obj.optString("sourceName");
                        item.url = obj.optString("url");
                        item.realPlayUrl = obj.optString("realPlayUrl");
                        item.lineIndex = obj.optInt("lineIndex");
                        item.lineName = obj.optString("lineName");
                        item.detailUrl = obj.optString("detailUrl");
                        item.downloadedBytes = obj.optLong("downloadedBytes");
                        item.totalBytes = obj.optLong("totalBytes");
                        item.totalTs = obj.optInt("totalTs");
                        item.downloadedTs = obj.optInt("downloadedTs");
                        // A record without a status is treated as downloading.
                        item.status = obj.optString("status", "downloading");
                        String saveDirPath = obj.optString("saveDir");
                        if (!TextUtils.isEmpty(saveDirPath)) {
                            item.saveDir = new File(saveDirPath);
                        }
                        item.filePath = obj.optString("filePath");
                        records.add(item);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return records;
    }

    /**
     * Lines are joined without separators; the JSON still parses, because raw line breaks may only
     * appear between tokens.
     */
    private static String readFile(File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Creates the parent folder when missing and overwrites the file with UTF-8 bytes.
     */
    private static void writeFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(content.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    /**
     * Lowercase hex MD5 of the URL's UTF-8 bytes, 32 characters; %02x prints each byte as two
     * digits, e.g. -1 as "ff". If hashing fails, the decimal hashCode is used instead.
     */
    private static String getCacheDirNameForUrl(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Deletes every direct child of the cache root whose name contains the URL's hash; does
     * nothing before appContext is set.
     */
    public static void clearCacheForUrl(String url) {
        if (appContext == null || TextUtils.isEmpty(url)) return;
        File baseDir = new File(BASE_CACHE_DIR);
        if (!baseDir.exists()) return;
        String urlMd5 = getCacheDirNameForUrl(url);
        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().contains(urlMd5)) {
                    deleteRecursive(f);
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     */
    private static void deleteRecursive(File f) {
        if (f == null) return;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        f.delete();
    }

    /**
     * Pauses the task, unregisters it, cancels its notification, removes it from the manager,
     * deletes the output file and cache, drops the record, then schedules the stop check.
     */
    public static void deleteTaskCompletely(DownloadItem item) {
        if (item == null || TextUtils.isEmpty(item.url)) return;
        
        final String playUrl = !TextUtils.isEmpty(item.realPlayUrl) ? item.realPlayUrl : item.url;
        
        try {
            VideoDownloadManager.getInstance().pauseDownloadTask(playUrl);
        } catch (Exception ignored) {
        }
        
        // Removed before deleteVideoTask, so a callback fired during deletion finds no item to
        // update.
        taskMap.remove(playUrl);
        cancelTaskNotification(item.taskId);
        
        try {
            VideoDownloadManager.getInstance().deleteVideoTask(playUrl, true);
        } catch (Exception ignored) {
        }
        
        if (item.filePath != null && !item.filePath.isEmpty()) {
            new File(item.filePath).delete();
        } else if (item.saveDir != null) {
            // Without a recorded path, the file name is derived from the episode name with a
            // ".mp4" suffix in saveDir.
            String fileName = safeFileName(item.episodeName) + ".mp4";
            new File(item.saveDir, fileName).delete();
        }
        
        clearCacheForUrl(playUrl);
        removeDownloadRecord(item.taskId);
        checkStopService(appContext);
    }
}
