/*
 * Plain JUnit tests of AssetList and Asset rules: strict expiry, consumption after the last
 * update, and sort order.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AssetListTest {
    @Test
    public void expiryIsStrictAndANegativeTtlNeverExpires() {
        AssetList assets = new AssetList();
        Asset before = new Asset("before", 99, "f", 1);
        assets.put(before);
        assets.put(new Asset("at", 100, "f", 1));
        assets.put(new Asset("never", CacheManager.TTL_NEVER_EXPIRE, "f", 1));
        // ttl 99 is before time 100 and expires, ttl 100 equals it and does not, and
        // TTL_NEVER_EXPIRE does not expire either.
        assertEquals(Collections.singleton("before"), assets.onlyExpired(100).keySet());
        assertEquals(Collections.singleton(before), assets.getExpiredAssets(100));
    }

    @Test
    public void consumedOnlyWhenDisplayedAfterTheLastUpdate() {
        // The last argument is the display time: 150, after the update at 100, counts as consumed,
        // while 100 or null does not.
        assertTrue(new Asset("a", 1, "f", 1, 0, 100, 150L).isConsumed());
        assertFalse(new Asset("a", 1, "f", 1, 0, 100, 100L).isConsumed());
        assertFalse(new Asset("a", 1, "f", 1, 0, 100, null).isConsumed());
    }

    @Test
    public void sortBreaksTtlTiesByTheOldestDownload() {
        AssetList assets = new AssetList();
        Asset newer = new Asset("newer", 200, "f", 1, 30, 30, null);
        Asset older = new Asset("older", 200, "f", 1, 20, 20, null);
        Asset never = new Asset("never", CacheManager.TTL_NEVER_EXPIRE, "f", 1, 40, 40, null);
        assets.put(newer);
        assets.put(older);
        assets.put(never);
        // The never-expiring asset comes first, then the ttl-200 tie, ordered by download time 20
        // before 30.
        assertEquals(Arrays.asList(never, older, newer), assets.sort());
    }
}
