/*
 * Tests the manifest's JSON format directly: a full round trip, and which inputs load, load empty
 * or throw.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManifestTest {
    private final CacheManifest manifest = new CacheManifest();

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void roundTripKeepsEveryField() throws Exception {
        AssetList assets = new AssetList();
        // Covers a never-expiring ttl, a null display time with two serve ids, and display time 22
        // with none.
        assets.put(new Asset("1a", CacheManager.TTL_NEVER_EXPIRE, "a", 5, 10, 20, null, "s1", "s2"));
        assets.put(new Asset("2b", 300, "b", 7, 11, 21, 22L));
        // Compares whole AssetLists, so every field, serve ids included, must survive serializing
        // and reading back.
        assertEquals(assets, manifest.deserializeManifest(stream(manifest.serializeManifest(assets))));
    }

    @Test
    public void noVersionLoadsEmptyAndAnIncompleteAssetIsRejected() throws Exception {
        // It lacks a display time and serve ids yet still loads, so those two are optional.
        String asset = "{\"id\":\"1a\",\"ttl\":1,\"file\":\"a\",\"filesize\":1,\"downloadTimestamp\":1,\"lastUpdateTimestamp\":1}";
        assertEquals(1, manifest.deserializeManifest(stream("{\"version\":1,\"assets\":[" + asset + "]}")).size());
        // With no version key the assets are ignored and the result is empty, not an error.
        assertTrue(manifest.deserializeManifest(stream("{\"assets\":[" + asset + "]}")).isEmpty());
        String noSize = asset.replace("\"filesize\":1,", "");
        // Dropping filesize instead throws ManifestException.
        assertThrows(CacheManifest.ManifestException.class, () -> manifest.deserializeManifest(stream("{\"version\":1,\"assets\":[" + noSize + "]}")));
    }
}
