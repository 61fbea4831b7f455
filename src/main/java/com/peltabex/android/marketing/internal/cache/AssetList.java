/*
 * Maps asset ids to Asset objects and derives views of the cache from them: filtered,
 * consumed-only and expired-only subsets, the set of file names, total disk usage and a
 * ttl-ordered list. Copies share the Asset objects themselves, so changing an asset's fields
 * through a copy also changes it in the original.
 */
package com.peltabex.android.marketing.internal.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetList extends HashMap<String, Asset> implements Cloneable {

    public AssetList() {
        super();
    }

    public AssetList(AssetList oldList) {
        super();
        Set<String> keys = oldList.keySet();
        for (String key : keys) {
            this.put(key, oldList.get(key));
        }
    }

    @Override
    public AssetList clone() {
        return new AssetList(this);
    }

    /**
     * With null or empty exclusions this returns the list itself, not a copy, so changes to the
     * result also change this list.
     */
    public AssetList filter(Collection<String> excludedIds) {
        if (excludedIds == null || excludedIds.size() == 0) {
            return this;
        } else {
            AssetList filteredAssets = new AssetList();
            for (String key : keySet()) {
                if (!excludedIds.contains(key)) {
                    filteredAssets.put(get(key));
                }
            }
            return filteredAssets;
        }
    }

    /**
     * Collects ids, because Asset.toFile names each file by its id.
     */
    public Set<String> getAllFilenamesOnDisk() {
        Set<String> filesOnDisk = new HashSet<String>();
        for (String key : keySet()) {
            Asset a = get(key);
            filesOnDisk.add(a.id);
        }
        return filesOnDisk;
    }

    public long getDiskUsage() {
        long diskUsage = 0;
        for (String key : keySet()) {
            Asset a = get(key);
            diskUsage += a.fileSize;
        }
        return diskUsage;
    }

    /**
     * Treats ttl as an absolute time: an asset is included when 0 <= ttl < timestamp, for example
     * ttl 5000 at timestamp 6000, and negative ttls are never included. onlyExpired applies the
     * same test but returns an AssetList.
     */
    public Set<Asset> getExpiredAssets(long timestamp) {
        Set<Asset> filesForDeleting = new HashSet<Asset>();

        for (String key : this.keySet()) {
            Asset toCheck = get(key);
            if (toCheck.ttl >= 0 && toCheck.ttl < timestamp) {
                filesForDeleting.add(toCheck);
            }
        }
        return filesForDeleting;
    }

    public AssetList onlyConsumed() {
        AssetList consumedAssets = new AssetList();
        for (String key : keySet()) {
            Asset a = get(key);
            if (a.isConsumed()) {
                consumedAssets.put(a);
            }
        }
        return consumedAssets;
    }

    public AssetList onlyExpired(long currentTime) {
        AssetList filesForDeleting = new AssetList();

        for (String key : keySet()) {
            Asset toCheck = get(key);
            if (toCheck.ttl >= 0 && toCheck.ttl < currentTime) {
                filesForDeleting.put(toCheck);
            }
        }
        return filesForDeleting;
    }

    public void put(Asset asset) {
        this.put(asset.id, asset);
    }

    public void remove(Asset asset) {
        this.remove(asset.id);
    }

    /**
     * Returns a sorted copy of the values, shortest ttl first, and leaves the map itself
     * untouched.
     */
    public List<Asset> sort() {
        List<Asset> list = new ArrayList<Asset>(this.values());
        Collections.sort(list, new Asset.sortByShortestTtlOrOldestFile());
        return list;
    }

}
