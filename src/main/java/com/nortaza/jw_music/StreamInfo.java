/*
 * Holds one immutable snapshot of a stream's listener counts, on-air status, bitrate and current
 * song title. The package-private constructor builds it once and the getters read it.
 * StreamInfoLoader turns a snapshot into the track-info dialog text and treats the shared empty
 * instance as a failed read.
 */
package com.nortaza.jw_music;

/**
 * A live stream's SHOUTcast v1 statistics, as its server's /7.html reports them. The shared empty()
 * instance stands for a stream whose statistics could not be read.
 */
public class StreamInfo {

    /**
     * All counts are zero and the description is empty. Callers detect this instance by reference,
     * so a new instance built with the same values does not count as empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int onlineStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String description;

    /**
     * Values are stored as given with no range check, so a negative count is kept.
     */
    StreamInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
            String description) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * Non-zero while the stream is on the air.
     */
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    /**
     * In kbit/s.
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * The song title the stream is playing; empty, never null, when it has none.
     */
    public String getDescription() {
        return description;
    }
}
