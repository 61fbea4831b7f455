/*
 * Describes one cached file by key, expiry value, source name, byte size, attached serve ids and
 * three timestamps, with value equality over all of those fields. The nested comparator orders
 * assets shortest ttl first, and isConsumed compares the display time against the last update
 * time.
 */
package com.peltabex.android.marketing.internal.cache;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

public class Asset {

    /**
     * add drops null, returning false and leaving the set unchanged, so a set filled only through
     * add never holds null.
     */
    public static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T t) {
            return null != t && super.add(t);
        }
    }

    /**
     * Sorts by ttl ascending, with ties broken by older downloadTimestamp first: ttl 100 sorts
     * before 200, and two assets with ttl 100 downloaded at 5 and 9 sort as 5 then 9. A ttl of -1
     * sorts ahead of every non-negative ttl.
     */
    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(Asset assetA, Asset assetB) {
            if(assetA.equals(assetB)) {
                return 0;
            }
            else if(assetA.ttl == assetB.ttl) {
                return Long.compare(assetA.downloadTimestamp, assetB.downloadTimestamp);
            }
            else {
                return Long.compare(assetA.ttl, assetB.ttl);
            }
        }
    }

    /**
     * Both the map key in AssetList and the on-disk file name; toFile uses this, not file.
     */
    final String id;
    long ttl;
    final String file;
    final long fileSize;
    NullProofHashSet<String> serveIds;
    long downloadTimestamp;
    long lastUpdateTimestamp;
    /**
     * Boxed so that null can mean the asset was never displayed.
     */
    Long lastDisplayedTimestamp;

    /**
     * Timestamps default to -1 and the display time to null.
     */
    Asset(String id, long ttl, String file, long fileSize) {
        this(id, ttl, file, fileSize, -1, -1, null);
    }

    Asset(String id, long ttl, String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp,
          Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp,
                new NullProofHashSet<String>());
    }

    public Asset(String id, long ttl, String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp,
                 Long lastDisplayedTimestamp, NullProofHashSet<String> serveIds) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
    }

    /**
     * The set made by the chained constructor is replaced by a fresh one, and null ids in serveIds
     * are dropped by NullProofHashSet.add.
     */
    Asset(String id, long ttl, String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp,
          Long lastDisplayedTimestamp, String... serveIds) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        this.serveIds = new NullProofHashSet<String>();
        for (String serveId : serveIds) {
            this.serveIds.add(serveId);
        }
    }

    public static long sumOfFileSizes(Collection<Asset> assets) {
        long sum = 0;
        for (Asset a : assets) {
            sum += a.fileSize;
        }
        return  sum;
    }

    @Override
    public  boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Asset asset = (Asset) o;

        return ttl == asset.ttl
                && fileSize == asset.fileSize
                && downloadTimestamp == asset.downloadTimestamp
                && lastUpdateTimestamp == asset.lastUpdateTimestamp
                && id.equals(asset.id)
                && file.equals(asset.file)
                && serveIds.equals(asset.serveIds)
                && (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, folding each long into an int by XORing its high
        // and low 32 bits; a null display time adds 0.
        int result = id.hashCode();
        result = 31 * result + (int) (ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    /**
     * True only for a display after the last update: lastUpdateTimestamp 1000 and a display at
     * 1500 give true, and an update at 2000 makes it false until the next display.
     */
    public boolean isConsumed() {
        return (lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp);
    }

    public boolean mayDeleteBeforeConsumed() {
        return 0 == ttl;
    }

    public File toFile(File directory) {
        return new File(directory, id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Asset{");
        sb.append("id='").append(id).append('\'');
        sb.append(", ttl=").append(ttl);
        sb.append(", file='").append(file).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", serveIds=").append(serveIds);
        sb.append(", downloadTimestamp=").append(downloadTimestamp);
        sb.append(", lastUpdateTimestamp=").append(lastUpdateTimestamp);
        sb.append(", lastDisplayedTimestamp=").append(lastDisplayedTimestamp);
        sb.append('}');
        return sb.toString();
    }
}
