/*
 * Immutable value returned by each CacheManager write; it only carries the four values given to
 * its constructor.
 */
package com.peltabex.android.marketing.internal.cache;

/**
 * What saveFile and updateFile report: the download time (null when nothing was stored), how long
 * the download took, the linear index and one of CacheManager's result codes.
 */
public class CacheResult {
    /**
     * Boxed so it can be null; CacheManagerTest expects null after a timeout.
     */
    public final Long downloadTimestamp;
    public final long downloadTimeMillis;
    public final int linearIndex;
    public final int resultCode;

    public CacheResult(Long downloadTimestamp, long downloadTimeMillis, int linearIndex, int resultCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadTimeMillis = downloadTimeMillis;
        this.linearIndex = linearIndex;
        this.resultCode = resultCode;
    }
}
