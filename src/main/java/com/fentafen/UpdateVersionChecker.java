/*
 * Fetches a JSON update description over HTTP, compares its version with the installed
 * versionName, and then either reports the outcome to a caller or shows an update dialog built in
 * code. Network work runs on one shared single-thread executor, so requests from both entry points
 * run one after another, and each outcome is posted back to the main thread through mainHandler.
 * The callback-based fetchUpdateInfo keeps the last parsed UpdateInfo and its fetch time in static
 * fields and answers from them for 30 seconds unless forceRefresh is set. checkUpdate fetches on
 * every call and leaves that cache untouched. The dialog's confirm button either opens the
 * download link in a browser or calls finishAffinity, and a forced update disables every way to
 * cancel.
 */
package com.fentafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 版本更新检查器
 * 支持静默检查、查看版本信息、缓存机制
 * 功能：
 * 1. 静默检查更新并弹窗提示
 * 2. 获取远程版本信息（供外部调用）
 * 3. 缓存机制（减少请求次数）
 * 4. 异步执行
 */
public class UpdateVersionChecker {

    /**
     * Endpoint returning a JSON object whose "update" member is parsed by the private
     * fetchUpdateInfo.
     */
    private static final String UPDATE_URL = "https://updates.example/release/update.json";
    
    /**
     * Cache lifetime in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds.
     */
    private static final long CACHE_VALID_DURATION = 30 * 1000;
    
    /**
     * Last successfully parsed response, written only by the callback-based fetchUpdateInfo and
     * read by getDownloadUrl; null until the first successful fetch.
     */
    private static UpdateInfo cachedInfo = null;
    /**
     * Time at which cachedInfo was last written, compared against CACHE_VALID_DURATION.
     */
    private static long lastFetchTime = 0;
    
    private static OkHttpClient client = new OkHttpClient.Builder().build();
    /**
     * One worker thread, so queued fetches run one after another rather than in parallel.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callbacks, toasts and the dialog run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * For each fetchUpdateInfo call exactly one of these methods is invoked, always on the main
     * thread.
     */
    public interface UpdateInfoCallback {
        void onSuccess(UpdateInfo info);
        void onNoUpdate();
        void onError(String error);
    }
    
    /**
     * On a cache hit the installed version is still read and compared again. The result is posted
     * rather than called directly, so the callback runs after this method returns even on a hit.
     */
    public static void fetchUpdateInfo(Activity activity, UpdateInfoCallback callback, boolean forceRefresh) {
        if (!forceRefresh && cachedInfo != null && (System.currentTimeMillis() - lastFetchTime) < CACHE_VALID_DURATION) {
            String currentVersion = getCurrentVersion(activity);
            
            if (compareVersion(cachedInfo.version, currentVersion)) {
                mainHandler.post(() -> callback.onSuccess(cachedInfo));
            } else {
                mainHandler.post(() -> callback.onNoUpdate());
            }
            return;
        }
        
        // Cache miss or forced refresh: the network call and parsing happen on the executor.
        executor.execute(() -> {
            try {
                String currentVersion = getCurrentVersion(activity);
                UpdateInfo info = fetchUpdateInfo();
                
                // A non-2xx status or a missing "update" object ends here, and the cache keeps its
                // previous contents.
                if (info == null) {
                    mainHandler.post(() -> callback.onError("获取更新信息失败"));
                    return;
                }
                
                // The cache is updated before the comparison, so a "no update" answer also
                // restarts the 30-second window.
                cachedInfo = info;
                lastFetchTime = System.currentTimeMillis();
                
                if (compareVersion(info.version, currentVersion)) {
                    mainHandler.post(() -> callback.onSuccess(info));
                } else {
                    mainHandler.post(() -> callback.onNoUpdate());
                }
            } catch (Exception e) {
                // Network, IO and JSON errors land here; the message passed on may be null.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }
    
    /**
     * Overload that allows a cached answer.
     */
    public static void fetchUpdateInfo(Activity activity, UpdateInfoCallback callback) {
        fetchUpdateInfo(activity, callback, false);
    }
    
    /**
     * Quiet check: only a newer remote version produces visible output, namely the dialog.
     */
    public static void checkUpdate(Activity activity) {
        checkUpdate(activity, false);
    }
    
    /**
     * When showResult is true, failures and the up-to-date case are also reported by toast. This
     * path neither consults nor fills the cache.
     */
    public static void checkUpdate(Activity activity, boolean showResult) {
        executor.execute(() -> {
            try {
                String currentVersion = getCurrentVersion(activity);
                UpdateInfo info = fetchUpdateInfo();
                
                if (info == null) {
                    if (showResult) {
                        mainHandler.post(() -> 
                            Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show()
                        );
                    }
                    return;
                }
                
                if (compareVersion(info.version, currentVersion)) {
                    mainHandler.post(() -> {
                        // Checked again on the main thread because the activity may have finished
                        // while the request was running.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            showUpdateDialog(activity, info);
                        }
                    });
                } else if (showResult) {
                    mainHandler.post(() -> 
                        Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    );
                }
            } catch (Exception e) {
                // Logged whatever showResult is; the toast appears only when it was requested.
                e.printStackTrace();
                if (showResult) {
                    mainHandler.post(() -> 
                        Toast.makeText(activity, "检查更新失败：" + e.getMessage(), Toast.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }

    /**
     * Any failure falls back to "0.0.0", against which a remote version such as "1.0" compares as
     * newer.
     */
    private static String getCurrentVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    /**
     * Blocking HTTP GET, so both callers run it on the executor; try-with-resources closes the
     * response on every path.
     */
    private static UpdateInfo fetchUpdateInfo() throws Exception {
        Request request = new Request.Builder()
                .url(UPDATE_URL)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }

            // The whole body is read as a string; text that is not a JSON object makes the
            // constructor throw JSONException, which reaches the caller's catch.
            String json = response.body().string();
            JSONObject root = new JSONObject(json);
            JSONObject updateObj = root.optJSONObject("update");
            
            if (updateObj == null) {
                return null;
            }

            UpdateInfo info = new UpdateInfo();
            info.title = updateObj.optString("title", "发现新版本");
            info.name = updateObj.optString("name", "");
            info.time = updateObj.optString("time", "");
            // Both flags are true only when the field reads exactly "true"; a missing field yields
            // "" from optString and so false.
            info.isForce = "true".equals(updateObj.optString("isOff"));
            info.endApp = "true".equals(updateObj.optString("end"));
            info.cancelText = updateObj.optString("noButton", "取消");
            info.confirmText = updateObj.optString("okButton", "更新");
            // Empty when "lj" is absent, in which case openInBrowser shows a toast instead of
            // launching anything.
            info.downloadUrl = updateObj.optString("lj", "");
            // An empty version makes compareVersion return false, so no update is reported.
            info.version = updateObj.optString("version", "");

            return info;
        }
    }

    /**
     * 比较版本号
     * @param remote 远程版本
     * @param local 本地版本
     * @return 远程版本是否比本地版本新
     */
    private static boolean compareVersion(String remote, String local) {
        if (TextUtils.isEmpty(remote)) {
            return false;
        }
        
        try {
            // Splits on literal dots and compares part by part as integers, treating missing parts
            // as 0. Example: "1.10" vs "1.9.5" gives 1 = 1, then 10 > 9, so true; "1.2" vs "1.2.0"
            // stays equal through all three parts and ends false.
            String[] remoteParts = remote.split("\\.");
            String[] localParts = local.split("\\.");
            int maxLen = Math.max(remoteParts.length, localParts.length);
            
            for (int i = 0; i < maxLen; i++) {
                int remoteNum = i < remoteParts.length ? Integer.parseInt(remoteParts[i]) : 0;
                int localNum = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
                
                if (remoteNum > localNum) {
                    return true;
                } else if (remoteNum < localNum) {
                    return false;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            // A non-numeric part, as in "1.2-beta" vs "1.2", falls back to plain string
            // inequality, so any differing string counts as newer.
            return !remote.equals(local);
        }
    }

    /**
     * 显示更新对话框
     * 使用 Material Design 风格：首选色主题、28dp 圆角、宽度 360dp
     */
    private static void showUpdateDialog(Activity activity, UpdateInfo info) {
        // Repeated here so the method stays guarded for any caller, not only the posted one.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Themed with the Material 3 alert overlay; all content is built in code below.
        Dialog dialog = new Dialog(activity, com.google.android.material.R.style.ThemeOverlay_Material3_MaterialAlertDialog);

        // 对话框根容器
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // This plain color is replaced by the rounded drawable set a few lines below.
        container.setBackgroundColor(Theme.surfaceContainerHighest);

        // 圆角背景（28dp）
        int cornerRadius = dp(activity, 28);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(cornerRadius);
        bg.setColor(Theme.surfaceContainerHighest);
        container.setBackground(bg);

        // 内容区域
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        container.addView(content);

        // 标题
        MaterialTextView titleView = new MaterialTextView(activity);
        titleView.setText(info.title);
        titleView.setTextSize(22);
        titleView.setTextColor(Theme.onSurface);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 0, 0, dp(activity, 8));
        content.addView(titleView);

        // 版本号和时间
        MaterialTextView versionView = new MaterialTextView(activity);
        String versionText = "版本 v" + info.version;
        if (!TextUtils.isEmpty(info.time)) {
            versionText += " · " + info.time;
        }
        versionView.setText(versionText);
        versionView.setTextSize(12);
        versionView.setTextColor(Theme.outline);
        versionView.setPadding(0, 0, 0, dp(activity, 16));
        content.addView(versionView);

        // 内容（支持滚动）
        ScrollView scrollView = new ScrollView(activity);
        // Zero height with weight 1 sizes the scroll view from the space left in content after its
        // other children.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.bottomMargin = dp(activity, 16);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        MaterialTextView nameView = new MaterialTextView(activity);
        // name carries the body text of the dialog.
        nameView.setText(info.name);
        nameView.setTextSize(14);
        nameView.setTextColor(Theme.onSurfaceVariant);
        nameView.setLineSpacing(0, 1.4f);
        nameView.setGravity(Gravity.START);
        nameView.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        scrollView.addView(nameView);
        content.addView(scrollView);

        // 按钮行（靠右对齐）
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        buttonRow.setPadding(0, dp(activity, 8), 0, 0);

        // 取消按钮（强制更新时禁用）
        MaterialButton cancelBtn = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        cancelBtn.setText(info.cancelText);
        cancelBtn.setTextColor(Theme.onSurfaceVariant);
        // Outlined style with its stroke removed and a transparent background, so the button shows
        // as plain text.
        cancelBtn.setStrokeColorResource(android.R.color.transparent);
        cancelBtn.setStrokeWidth(0);
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);

        // 更新按钮
        MaterialButton confirmBtn = new MaterialButton(activity);
        confirmBtn.setText(info.confirmText);
        confirmBtn.setCornerRadius(dp(activity, 28));
        confirmBtn.setBackgroundColor(Theme.primary);
        confirmBtn.setTextColor(Theme.onPrimary);
        confirmBtn.setPadding(dp(activity, 28), dp(activity, 12), dp(activity, 28), dp(activity, 12));
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gap between the cancel and confirm buttons.
        btnParams.leftMargin = dp(activity, 16);
        confirmBtn.setLayoutParams(btnParams);

        buttonRow.addView(cancelBtn);
        buttonRow.addView(confirmBtn);
        content.addView(buttonRow);

        dialog.setContentView(container);

        Window window = dialog.getWindow();
        if (window != null) {
            // 宽度 360dp
            window.setLayout(dp(activity, 360), ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the rounded corners of container show instead
            // of a rectangular frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Forced update: the back key and outside touches cannot dismiss the dialog.
        dialog.setCancelable(!info.isForce);
        dialog.setCanceledOnTouchOutside(!info.isForce);

        // 更新按钮点击事件
        if (info.endApp) {
            // When "end" was "true", confirm finishes this activity and those below it in the task
            // via finishAffinity instead of opening the link.
            confirmBtn.setOnClickListener(v -> {
                dialog.dismiss();
                activity.finishAffinity();
            });
        } else {
            confirmBtn.setOnClickListener(v -> {
                dialog.dismiss();
                openInBrowser(activity, info.downloadUrl);
            });
        }

        // 取消按钮点击事件
        if (!info.isForce) {
            cancelBtn.setOnClickListener(v -> dialog.dismiss());
        } else {
            // Disabled and given no listener, so under isForce the dialog can only be left through
            // the confirm button.
            cancelBtn.setEnabled(false);
            cancelBtn.setTextColor(Theme.outline);
        }

        dialog.show();
    }

    /**
     * 在浏览器中打开下载链接
     */
    private static void openInBrowser(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no app can handle the URI; the catch below turns that into
            // a toast.
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开浏览器: " + e.getMessage(), 
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * dp 转 px
     */
    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 28 dp at density 2.625 is 73.5, returned as 73.
        return (int) (dp * density);
    }

    public static String getDownloadUrl() {
        // Returns the link from the last cached fetch, or null before any successful
        // callback-based fetch; checkUpdate results never reach it.
        return cachedInfo != null ? cachedInfo.downloadUrl : null;
    }

    /**
     * Holder filled by the private fetchUpdateInfo; JSON keys map as title, name, time, isOff to
     * isForce, end to endApp, noButton to cancelText, okButton to confirmText, lj to downloadUrl,
     * and version.
     */
    public static class UpdateInfo {
        public String title;
        public String name;
        public String time;
        public boolean isForce;
        public boolean endApp;
        public String cancelText;
        public String confirmText;
        public String downloadUrl;
        public String version;
    }
}
