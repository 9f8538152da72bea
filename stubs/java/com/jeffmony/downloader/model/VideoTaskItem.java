// Stand-in for JeffMony's VideoTaskItem (library not served), written from DownloadService's calls:
// one download's URL, target and progress. The setters below the caller's ones are for
// VideoDownloadManager, which fills in the progress.
package com.jeffmony.downloader.model;

public class VideoTaskItem {
    private final String url;
    private String fileName;
    private String saveDir;
    private volatile long downloadSize;
    private volatile long totalSize;
    private volatile int curTs;
    private volatile int totalTs;
    private volatile long speed;
    private volatile String filePath;

    public VideoTaskItem(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileName() { return fileName; }
    public void setSaveDir(String saveDir) { this.saveDir = saveDir; }
    public String getSaveDir() { return saveDir; }
    public long getDownloadSize() { return downloadSize; }
    public long getTotalSize() { return totalSize; }
    public int getCurTs() { return curTs; }
    public int getTotalTs() { return totalTs; }
    /** Bytes per second over the last measuring interval. */
    public long getSpeed() { return speed; }
    public String getFilePath() { return filePath; }

    /** Segments count for an m3u8, bytes for a single file. */
    public float getPercent() {
        if (totalTs > 0) return curTs * 100f / totalTs;
        return totalSize > 0 ? downloadSize * 100f / totalSize : 0f;
    }

    public void setSizes(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public void setTs(int curTs, int totalTs) {
        this.curTs = curTs;
        this.totalTs = totalTs;
    }

    public void setSpeed(long speed) { this.speed = speed; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
}
