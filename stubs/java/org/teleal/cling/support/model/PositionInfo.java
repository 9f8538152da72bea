// Stand-in for Cling 1.x (not served): position info, times as "HH:MM:SS".
package org.teleal.cling.support.model;

public class PositionInfo {
    private final String trackDuration;
    private final String relTime;

    /**
     * Unlike Cling's time strings, this takes whole seconds: 3725 becomes 01:02:05.
     */
    public PositionInfo(int durationSeconds, int relSeconds) {
        trackDuration = format(durationSeconds);
        relTime = format(relSeconds);
    }

    private static String format(int s) { return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60); }

    public String getTrackDuration() { return trackDuration; }
    public String getRelTime() { return relTime; }
}
