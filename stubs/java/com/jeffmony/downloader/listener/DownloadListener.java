// Stand-in for JeffMony's DownloadListener (library not served): the callbacks DownloadService
// overrides. VideoDownloadManager calls them on its download threads, not the main thread.
package com.jeffmony.downloader.listener;

import com.jeffmony.downloader.model.VideoTaskItem;

public abstract class DownloadListener {
    public void onDownloadDefault(VideoTaskItem item) {}
    public void onDownloadPending(VideoTaskItem item) {}
    public void onDownloadPrepare(VideoTaskItem item) {}
    public void onDownloadStart(VideoTaskItem item) {}
    public void onDownloadProgress(VideoTaskItem item) {}
    public void onDownloadSpeed(VideoTaskItem item) {}
    public void onDownloadPause(VideoTaskItem item) {}
    public void onDownloadError(VideoTaskItem item) {}
    public void onDownloadSuccess(VideoTaskItem item) {}
}
