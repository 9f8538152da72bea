// Stand-in for JeffMony's VideoDownloadManager (library not served), written from DownloadService's
// calls. It really downloads, handing the HTTP work to OkHttp: a plain file (mp4) is streamed into
// <cacheRoot>/<md5 of url>/video.part (resumed with a Range request) and moved to
// <saveDir>/<fileName>.mp4; an m3u8 is read (a master playlist follows its first variant), each
// segment is saved as <n>.ts in the same cache folder (finished segments are skipped on resume),
// then merged into <saveDir>/<fileName>.mp4, or, unmerged, listed in a local.m3u8 there.
// AES-128 (#EXT-X-KEY) segments are saved as served, without decryption.
// Listener callbacks run on the download threads.
package com.jeffmony.downloader;

import android.content.Context;

import com.jeffmony.downloader.listener.DownloadListener;
import com.jeffmony.downloader.model.VideoTaskItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloadManager {
    private static final VideoDownloadManager INSTANCE = new VideoDownloadManager();
    private static final long TICK_NANOS = 500_000_000L;

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private volatile VideoDownloadConfig config;
    private volatile OkHttpClient client;
    private volatile ExecutorService executor;
    private volatile DownloadListener listener;

    /** One run of one URL. A later run of the same URL waits for this one to finish. */
    private static class Task {
        final VideoTaskItem item;
        final Task previous;
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean stopped;
        volatile boolean deleted;
        volatile Call call;
        long tickTime = System.nanoTime();
        long tickBytes;

        Task(VideoTaskItem item, Task previous) {
            this.item = item;
            this.previous = previous;
        }
    }

    public static VideoDownloadManager getInstance() {
        return INSTANCE;
    }

    public static class Build {
        private String cacheRoot;
        private int readTimeOut = 60000;
        private int connTimeOut = 60000;
        private int concurrentCount = 3;
        private boolean ignoreCertErrors;
        private boolean shouldM3U8Merged;

        public Build(Context context) {
            if (context != null) cacheRoot = new File(context.getCacheDir(), "video_download").getAbsolutePath();
        }

        public Build setCacheRoot(String cacheRoot) { this.cacheRoot = cacheRoot; return this; }
        public Build setTimeOut(int readTimeOut, int connTimeOut) { this.readTimeOut = readTimeOut; this.connTimeOut = connTimeOut; return this; }
        public Build setConcurrentCount(int count) { this.concurrentCount = Math.max(1, count); return this; }
        public Build setIgnoreCertErrors(boolean ignore) { this.ignoreCertErrors = ignore; return this; }
        public Build setShouldM3U8Merged(boolean merged) { this.shouldM3U8Merged = merged; return this; }

        public VideoDownloadConfig buildConfig() {
            return new VideoDownloadConfig(cacheRoot, readTimeOut, connTimeOut, concurrentCount, ignoreCertErrors, shouldM3U8Merged);
        }
    }

    public synchronized void initConfig(VideoDownloadConfig config) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .readTimeout(config.readTimeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(config.connTimeOut, TimeUnit.MILLISECONDS);
        if (config.ignoreCertErrors) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                };
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                b.sslSocketFactory(ssl.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (Exception ignored) {
            }
        }
        if (executor != null) executor.shutdown();
        this.client = b.build();
        this.executor = Executors.newFixedThreadPool(config.concurrentCount, r -> {
            Thread t = new Thread(r, "VideoDownload");
            t.setDaemon(true);
            return t;
        });
        this.config = config;
    }

    public void setGlobalDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Queues the URL unless a run of it is already queued or going. */
    public void startDownload(VideoTaskItem item) {
        if (item == null || item.getUrl() == null) return;
        Task previous = tasks.get(item.getUrl());
        if (previous != null && !previous.stopped) return;
        Task task = new Task(item, previous);
        tasks.put(item.getUrl(), task);
        fire(l -> l.onDownloadPending(item));
        executor.execute(() -> run(task));
    }

    /** Stops the run, keeping what was fetched; the listener then gets onDownloadPause. */
    public void pauseDownloadTask(String url) {
        Task task = url != null ? tasks.get(url) : null;
        if (task != null) stop(task);
    }

    /** Stops the last run without callbacks and removes its cache folder, and its output file if asked. */
    public void deleteVideoTask(String url, boolean shouldDeleteSourceFile) {
        if (url == null) return;
        Task task = tasks.get(url);
        if (task != null) {
            task.deleted = true;
            stop(task);
            if (shouldDeleteSourceFile && task.item.getFilePath() != null) new File(task.item.getFilePath()).delete();
        }
        deleteRecursive(cacheDir(url));
    }

    private void stop(Task task) {
        task.stopped = true;
        Call call = task.call;
        if (call != null) call.cancel();
    }

    private void run(Task task) {
        VideoTaskItem item = task.item;
        File dir = cacheDir(item.getUrl());
        try {
            if (task.previous != null) task.previous.done.await();
            if (task.stopped) throw new IOException("stopped");
            fire(l -> l.onDownloadPrepare(item));
            dir.mkdirs();
            download(task, dir);
            fire(l -> l.onDownloadSuccess(item));
        } catch (Exception e) {
            if (!task.stopped) fire(l -> l.onDownloadError(item));
            else if (!task.deleted) fire(l -> l.onDownloadPause(item));
        } finally {
            task.stopped = true;
            if (task.deleted) deleteRecursive(dir);
            task.done.countDown();
        }
    }

    private void download(Task task, File dir) throws IOException {
        VideoTaskItem item = task.item;
        File part = new File(dir, "video.part");
        long offset = part.length();
        Request.Builder request = new Request.Builder().url(item.getUrl());
        if (offset > 0) request.header("Range", "bytes=" + offset + "-");
        try (Response response = execute(task, request.build())) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            if (response.request().url().encodedPath().toLowerCase().contains(".m3u8")
                    || response.peekBody(64).string().trim().startsWith("#EXTM3U")) {
                downloadM3u8(task, dir, response.body().string(), response.request().url());
                return;
            }
            if (response.code() != 206) offset = 0;
            long length = response.body().contentLength();
            long total = length >= 0 ? offset + length : 0;
            long start = offset;
            fire(l -> l.onDownloadStart(item));
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part, offset > 0)) {
                copy(task, in, out, n -> item.setSizes(start + n, total));
            }
        }
        File target = outputFile(item, dir);
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        finish(task, target);
        deleteRecursive(dir);
    }

    private void downloadM3u8(Task task, File dir, String playlist, HttpUrl base) throws IOException {
        VideoTaskItem item = task.item;
        String[] lines = playlist.split("\r?\n");
        List<HttpUrl> segments = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // A master playlist: follow its first variant.
                for (int j = i + 1; j < lines.length; j++) {
                    String uri = lines[j].trim();
                    if (uri.isEmpty() || uri.startsWith("#")) continue;
                    HttpUrl variant = base.resolve(uri);
                    if (variant == null) break;
                    try (Response response = execute(task, new Request.Builder().url(variant).build())) {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        downloadM3u8(task, dir, response.body().string(), response.request().url());
                    }
                    return;
                }
            }
            if (!line.isEmpty() && !line.startsWith("#")) {
                HttpUrl segment = base.resolve(line);
                if (segment == null) throw new IOException("bad segment " + line);
                segments.add(segment);
            }
        }
        int count = segments.size();
        if (count == 0) throw new IOException("empty playlist");
        fire(l -> l.onDownloadStart(item));
        int done = 0;
        long bytes = 0;
        for (int i = 0; i < count; i++) {
            File ts = new File(dir, i + ".ts");
            if (ts.exists()) {
                done++;
                bytes += ts.length();
            }
        }
        item.setTs(done, count);
        for (int i = 0; i < count; i++) {
            File ts = new File(dir, i + ".ts");
            if (ts.exists()) continue;
            File part = new File(dir, i + ".ts.part");
            int doneNow = done;
            long bytesNow = bytes;
            try (Response response = execute(task, new Request.Builder().url(segments.get(i)).build())) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    bytes += copy(task, in, out, n -> item.setSizes(bytesNow + n, doneNow > 0 ? (bytesNow + n) * count / doneNow : 0));
                }
            }
            if (!part.renameTo(ts)) throw new IOException("rename " + part);
            item.setTs(++done, count);
            item.setSizes(bytes, bytes * count / done);
        }
        if (config.shouldM3U8Merged) {
            File target = outputFile(item, dir);
            // Segments are joined byte for byte, so the .mp4 file holds the MPEG-TS stream; the
            // library instead converts the merged segments to MP4.
            try (OutputStream out = new FileOutputStream(target)) {
                for (int i = 0; i < count; i++) {
                    try (InputStream in = new FileInputStream(new File(dir, i + ".ts"))) {
                        copy(task, in, out, n -> {});
                    }
                }
            }
            finish(task, target);
            deleteRecursive(dir);
        } else {
            // The playlist kept as served, each segment line pointing at its saved file.
            StringBuilder local = new StringBuilder();
            int n = 0;
            for (String line : lines) {
                String t = line.trim();
                local.append(!t.isEmpty() && !t.startsWith("#") ? new File(dir, (n++) + ".ts").getAbsolutePath() : line).append('\n');
            }
            File target = new File(dir, "local.m3u8");
            Files.write(target.toPath(), local.toString().getBytes(StandardCharsets.UTF_8));
            item.setFilePath(target.getAbsolutePath());
            item.setSizes(bytes, bytes);
            tick(task, true);
        }
    }

    private Response execute(Task task, Request request) throws IOException {
        Call call = client.newCall(request);
        task.call = call;
        if (task.stopped) call.cancel();
        return call.execute();
    }

    /** Copies until the end or a stop, reporting the bytes copied so far; returns their count. */
    private long copy(Task task, InputStream in, OutputStream out, LongConsumer progress) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (task.stopped) throw new IOException("stopped");
            out.write(buffer, 0, n);
            copied += n;
            progress.accept(copied);
            tick(task, false);
        }
        return copied;
    }

    /** Reports progress and speed, at most every half second unless forced. */
    private void tick(Task task, boolean force) {
        long now = System.nanoTime();
        long elapsed = now - task.tickTime;
        if (!force && elapsed < TICK_NANOS) return;
        VideoTaskItem item = task.item;
        long bytes = item.getDownloadSize();
        if (elapsed > 0) item.setSpeed((bytes - task.tickBytes) * 1_000_000_000L / elapsed);
        task.tickTime = now;
        task.tickBytes = bytes;
        fire(l -> l.onDownloadProgress(item));
        fire(l -> l.onDownloadSpeed(item));
    }

    private void finish(Task task, File target) {
        task.item.setSizes(target.length(), target.length());
        task.item.setFilePath(target.getAbsolutePath());
        tick(task, true);
    }

    private File outputFile(VideoTaskItem item, File dir) {
        File saveDir = item.getSaveDir() != null ? new File(item.getSaveDir()) : dir;
        saveDir.mkdirs();
        String name = item.getFileName() != null ? item.getFileName().replaceAll("[\\\\/:*?\"<>|]", "_") : dir.getName();
        return new File(saveDir, name + ".mp4");
    }

    private File cacheDir(String url) {
        String root = config != null && config.cacheRoot != null ? config.cacheRoot : System.getProperty("java.io.tmpdir");
        return new File(root, md5(url));
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    private void fire(Consumer<DownloadListener> call) {
        DownloadListener l = listener;
        if (l != null) call.accept(l);
    }
}
