/*
 * Keeps a rules file on shared storage in step with a remote copy, once per process.
 * checkAndUpdate either starts the update or, if storage access is missing and has never been
 * asked for, prompts for it a single time, with the prompt recorded in SharedPreferences.
 * performUpdate downloads on a background thread, compares with the local file and overwrites it
 * only when the text differs, then shows a toast on the UI thread. On older Android versions, the
 * activity must pass its permission result to onRequestPermissionsResult so that a grant starts
 * the update.
 */
package com.fentafen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 源规则更新器。
 *
 * 每次进程内首次调用时，检查本地文件：
 * - 不存在 → 下载并创建目录/文件。
 * - 已存在 → 比较内容，不同则更新。
 * - 无权限 → 仅首次引导用户授权（Android 11+ 弹窗后跳转系统设置，旧版请求运行时权限），
 *   旧版授权成功后自动重试一次。
 *
 * 本地文件路径：
 * - /storage/emulated/0/CH工具箱/电影/source_rules.json
 */
public class SourceRulesUpdater {

    /**
     * REMOTE_URL is fetched with GET. LOCAL_FILE_PATH is an absolute path on primary shared
     * storage, so writing to it needs the storage access checked below.
     */
    private static final String REMOTE_URL =
            "https://rules-host.example/source-rules/raw/master/tv";
    private static final String LOCAL_FILE_PATH =
            "/storage/emulated/0/CH工具箱/电影/source_rules.json";

    private static final String PREF_NAME = "source_rules_updater";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested";

    /**
     * A static field, so it lasts only for the life of the process and is not saved anywhere.
     */
    private static boolean updateCheckDone = false;

    /**
     * 检查并更新源规则文件。
     * 无权限且从未请求过时引导授权。
     */
    public static void checkAndUpdate(MainActivity activity) {
        // The flag is set before any other work, so a failure or a missing permission still stops
        // any second check in this process.
        if (updateCheckDone) return;
        updateCheckDone = true;

        if (hasStoragePermission(activity)) {
            performUpdate(activity);
        } else {
            SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            boolean requested = prefs.getBoolean(KEY_PERMISSION_REQUESTED, false);
            // Once the flag is stored, later processes without permission skip the prompt and do
            // nothing.
            if (!requested) {
                prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
                requestStoragePermission(activity);
            }
        }
    }

    /**
     * Android 11 and later need all-files access. Older versions need the runtime write
     * permission.
     */
    private static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * On Android 11+, the settings screen returns no result to this class, so the update waits for
     * a later checkAndUpdate that finds the access granted. Older versions use request code 1001,
     * which onRequestPermissionsResult matches.
     */
    private static void requestStoragePermission(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要存储权限")
                    .setMessage("应用需要管理所有文件的权限，以便更新源规则文件。请点击确定前往设置页面授权。")
                    .setPositiveButton("去设置", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1001);
        }
    }

    /**
     * 供 MainActivity 在权限结果回调中调用。
     * 用户同意后自动重试下载。
     * 拒绝时在 SharedPreferences 中记录，避免重复弹窗。
     */
    public static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        // Other request codes are ignored. An empty grantResults array counts as a denial.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performUpdate(activity);
            } else {
                activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
            }
        }
    }

    private static void performUpdate(MainActivity activity) {
        // Network and file I/O run off the main thread. The toast is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                String remote = downloadRemoteContent();
                // A null result means the download failed or returned a status other than 200, so
                // the local file is left as it is.
                if (remote == null) return;

                String local = readLocalFile();
                // A missing or unreadable local file reads as null and is always rewritten. If
                // writeLocalFile throws, the catch below logs the error and no toast is shown.
                if (local == null || !local.equals(remote)) {
                    writeLocalFile(remote);
                    activity.runOnUiThread(() -> Toast.makeText(activity, "源规则已更新", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static String downloadRemoteContent() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(REMOTE_URL);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 10 seconds. The exception is caught and
            // null is returned.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return for a status other than 200.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readLocalFile() {
        File file = new File(LOCAL_FILE_PATH);
        // Returns null when the file is missing, which performUpdate treats as changed content.
        if (!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeLocalFile(String content) {
        File file = new File(LOCAL_FILE_PATH);
        File parent = file.getParentFile();
        // Creates any missing folders in the path before the output stream opens the file.
        if (parent != null && !parent.exists()) parent.mkdirs();
        // Overwrites any existing file. Write errors are passed on to the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
