/*
 * Wraps a video caching proxy as a process-wide singleton that turns video URLs into local proxy
 * URLs and, for each newly registered URL, extracts a first-frame bitmap in the background.
 * addPreloadTask records the URL in a flag map, asks the proxy for its URL, queues thumbnail
 * extraction on a three-thread pool and reports success or error to the listener on the caller's
 * thread. Extracted frames are posted back to the main thread and passed to onThumbnailReady.
 * isCached checks the cache folder directly, relying on the same hashCode file naming that the
 * proxy is configured with.
 */
package com.fentafen.drama;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 预加载管理器：
 * 1. 预缓存视频（写入文件缓存）
 * 2. 预获取视频首帧（提取封面截图）
 */
public class PreloadManager {

    private static final String TAG = "PreloadManager";

    private static PreloadManager sInstance;

    private final Context mContext;
    private final HttpProxyCacheServer mProxy;
    private final Map<String, Boolean> mPreloadTasks;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler;
    private final Map<String, String> mThumbnailCache;
    private OnPreloadListener mListener;

    private PreloadManager(Context context) {
        mThumbnailCache = new HashMap<>();
        mContext = context;
        mPreloadTasks = new HashMap<>();
        // Three workers, so at most three frame extractions run at once and later ones wait in the
        // queue.
        mExecutor = Executors.newFixedThreadPool(3);
        mMainHandler = new Handler(Looper.getMainLooper());
        
        // The cache is capped at 512 MiB (536,870,912 bytes, which still fits in an int), and each
        // file is named by the decimal hashCode of its URL, so two URLs with equal hashes map to
        // the same file name.
        mProxy = new HttpProxyCacheServer.Builder(context)
                .maxCacheSize(512 * 1024 * 1024)
                .fileNameGenerator(new FileNameGenerator() {
                    @Override
                    public String generate(String url) {
                        return String.valueOf(url.hashCode());
                    }
                })
                .build();
    }

    /**
     * Keeps only the application context, so later calls ignore their context argument and the
     * singleton does not hold on to an Activity.
     */
    public static PreloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new PreloadManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public String addPreloadTask(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // A true entry means a task was started and not removed, so the existing proxy URL is
        // returned without a second extraction; a false entry, left by a failed proxy lookup, lets
        // a retry go ahead.
        if (mPreloadTasks.containsKey(url) && mPreloadTasks.get(url)) {
            Log.d(TAG, "already preloading: " + url);
            return getProxyUrl(url);
        }

        mPreloadTasks.put(url, true);
        
        String proxyUrl = getProxyUrl(url);
        if (proxyUrl == null) {
            mPreloadTasks.put(url, false);
            if (mListener != null) {
                mListener.onPreloadError(url, "proxy generation failed");
            }
            return null;
        }

        // The frame is read through the proxy URL rather than the original, and extractThumbnail
        // picks its data source by whether that string starts with http.
        extractThumbnailAsync(url, proxyUrl);

        // Success is reported before the thumbnail exists; onThumbnailReady comes later, or never
        // if extraction yields no frame.
        if (mListener != null) {
            mListener.onPreloadSuccess(url, proxyUrl);
        }

        return proxyUrl;
    }

    private void extractThumbnailAsync(final String url, final String urlForMetadata) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = extractThumbnail(urlForMetadata);
                if (thumbnail != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read when the posted task runs, so a listener set
                            // after scheduling receives the frame.
                            if (mListener != null) {
                                mListener.onThumbnailReady(url, thumbnail);
                            }
                        }
                    });
                }
            }
        });
    }

    private Bitmap extractThumbnail(String url) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // URLs starting with http use the overload that takes headers; anything else is parsed
            // as a URI and opened through the context.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(mContext, Uri.parse(url));
            }
            // Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start of the
            // video.
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame;
        } catch (Exception e) {
            Log.e(TAG, "提取封面失败: " + e.getMessage());
            return null;
        } finally {
            // Released in finally so the retriever is freed on failure too; errors from release
            // are swallowed so they cannot replace the result.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void removePreloadTask(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Dropping the entry lets a later addPreloadTask for the same URL run in full again.
        mPreloadTasks.remove(url);
    }

    public String getProxyUrl(String originalUrl) {
        if (TextUtils.isEmpty(originalUrl)) {
            return null;
        }
        try {
            return mProxy.getProxyUrl(originalUrl);
        } catch (Exception e) {
            Log.e(TAG, "getProxyUrl error: " + e.getMessage());
            return null;
        }
    }

    public boolean isCached(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // The returned URL is discarded; if the call throws, the catch reports false.
            mProxy.getProxyUrl(url);
            File cacheDir = new File(mContext.getExternalCacheDir(), "video-cache");
            File cacheFile = new File(cacheDir, String.valueOf(url.hashCode()));
            // A file of 1024 bytes or less counts as not cached. For example, a URL whose hashCode
            // is -42 is looked up as video-cache/-42 under the external cache folder.
            return cacheFile.exists() && cacheFile.length() > 1024;
        } catch (Exception e) {
            return false;
        }
    }

    public String getCachedThumbnail(String url) {
        return mThumbnailCache.get(url);
    }

    public void clearAllTasks() {
        // Only the bookkeeping is cleared; extractions already queued still run and still post
        // their frames.
        mPreloadTasks.clear();
        mThumbnailCache.clear();
    }

    public void setOnPreloadListener(OnPreloadListener listener) {
        mListener = listener;
    }

    public interface OnPreloadListener {
        void onPreloadSuccess(String originalUrl, String cachedPath);
        void onThumbnailReady(String originalUrl, Bitmap thumbnail);
        void onPreloadError(String originalUrl, String error);
    }
}
