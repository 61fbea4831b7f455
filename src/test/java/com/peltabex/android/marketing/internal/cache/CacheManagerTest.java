/*
 * Robolectric tests that drive CacheManager.Default against a real folder under the app's external
 * cache, with a 100-byte limit so that sizes stay readable. A listener records the last deletion
 * callback. Several tests call create() again over the same folder to show what a new manager
 * reloads from manifest.json, and short sleeps move the clock past a save.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.cache.CacheManager.FileState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final PeltabexContext peltabex = new PeltabexContext(RuntimeEnvironment.getApplication());
    /**
     * Same subfolder name that create() passes; a manager keeps its hashed files and manifest.json
     * directly in it.
     */
    private final File dir = new File(peltabex.getExternalCacheDir(), "content");
    /**
     * Set by the listener from the latest deletion; JUnit makes a new test object per method, so
     * these start empty.
     */
    private Asset deletedAsset;
    private String deletedServeIds;
    private float deletedUsage;
    private int deletedReason;
    private final CacheManager.Listener listener = new CacheManager.Listener() {
        @Override
        public void onFileDeleted(String id, float cacheUsage, float maxCacheSize, float fileSize, long localTimeCreated, long localTimeStored, long localTimeUpdated, boolean wasDisplayed,
                                  int deleteReasonId) {
            deletedServeIds = id;
            deletedUsage = cacheUsage;
            deletedReason = deleteReasonId;
        }

        @Override
        public void onAssetDeleted(Asset asset) {
            deletedAsset = asset;
        }
    };

    /**
     * Every call builds a new manager over the same folder, so a second call shows what survives a
     * restart.
     */
    private CacheManager create() throws IOException {
        return CacheManager.Default.create(peltabex, "content", 100, listener);
    }

    /** Saves as many bytes as the linear index, which saveFile records as the file's size. */
    private static CacheResult save(CacheManager cache, String id, long ttf, int linearIndex) {
        return cache.saveFile(id, ttf, linearIndex, "s1", 60000, new ByteArrayInputStream(new byte[linearIndex]));
    }

    @Test
    public void createMakesTheSubfolderAndNeedsTheExternalCache() throws IOException {
        create();
        assertTrue(dir.isDirectory());
        // A null external cache dir makes creation throw IOException, which ContentModule's
        // provider answers with the stub.
        PeltabexContext noExternalCache = new PeltabexContext(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertThrows(IOException.class, () -> CacheManager.Default.create(noExternalCache, "content", 100, listener));
    }

    @Test
    public void saveFileStoresTheStreamUnderItsHash() throws IOException {
        CacheManager cache = create();
        // Index 2 with a five-byte stream; the returned timestamp must equal what
        // getDownloadTimestamp reports afterwards.
        CacheResult result = cache.saveFile("video", 60000, 2, "s1", 60000, new ByteArrayInputStream("hello".getBytes()));
        assertEquals(CacheManager.FILE_SUCCESSFULLY_DOWNLOADED, result.resultCode);
        assertEquals(cache.getDownloadTimestamp("video", 2), result.downloadTimestamp);
        assertEquals("hello", Files.readString(new File(dir, cache.generateHash("video", 2)).toPath()));
    }

    @Test
    public void saveFileReportsTimeoutAndStreamErrorsAndRegistersNothing() throws IOException {
        CacheManager cache = create();
        // A timeout of 0 fails with ERROR_VIDEO_TIMEOUT even for one byte, and no download time
        // comes back.
        CacheResult timeout = cache.saveFile("video", 60000, 1, "s1", 0, new ByteArrayInputStream(new byte[1]));
        assertEquals(CacheManager.ERROR_VIDEO_TIMEOUT, timeout.resultCode);
        assertNull(timeout.downloadTimestamp);
        // A stream whose read throws maps to ERROR_GENERAL_LINEAR; after both failures no asset is
        // registered.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        };
        assertEquals(CacheManager.ERROR_GENERAL_LINEAR, cache.saveFile("other", 60000, 1, "s1", 60000, failing).resultCode);
        assertTrue(cache.getAllAssets().isEmpty());
    }

    @Test
    public void updateFileRestartsTheTtlAndAddsTheServeId() throws IOException {
        CacheManager cache = create();
        Long downloaded = save(cache, "video", 60000, 3).downloadTimestamp;
        // ttf 120000 keeps the first download time, sets ttl to the new update time plus 120000,
        // and adds s2.
        CacheResult result = cache.updateFile("video", 3, 120000, "s2");
        assertEquals(CacheManager.FILE_ALREADY_CACHED, result.resultCode);
        assertEquals(downloaded, result.downloadTimestamp);
        Asset asset = cache.getAllAssets().get(cache.generateHash("video", 3));
        assertEquals(asset.lastUpdateTimestamp + 120000, asset.ttl);
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2")), asset.serveIds);
        assertEquals(CacheManager.ERROR_UNDEFINED, cache.updateFile("unknown", 3, 120000, "s2").resultCode);
    }

    @Test
    public void fileStateFollowsTheAsset() throws Exception {
        CacheManager cache = create();
        assertEquals(FileState.Unknown, cache.getFileState("video", 1));
        save(cache, "video", 60000, 1);
        assertEquals(FileState.Cached, cache.getFileState("video", 1));
        // The sleep puts the display time after the save time; only a later display makes the
        // asset Consumed.
        Thread.sleep(5);
        cache.markFileAsDisplayed("video", 1);
        assertEquals(FileState.Consumed, cache.getFileState("video", 1));
        // Updating moves the last update past the display, so the asset reads Cached again.
        cache.updateFile("video", 1, 60000, "s2");
        assertEquals(FileState.Cached, cache.getFileState("video", 1));
        // ttf 1 puts ttl one past the save time, so after sleeping 5 ms the asset reads Expired.
        save(cache, "short", 1, 1);
        Thread.sleep(5);
        assertEquals(FileState.Expired, cache.getFileState("short", 1));
        save(cache, "forever", CacheManager.TTL_NEVER_EXPIRE, 1);
        assertEquals(FileState.Cached, cache.getFileState("forever", 1));
    }

    @Test
    public void localUriAndDownloadTimestampOfACachedAsset() throws IOException {
        CacheManager cache = create();
        CacheResult result = save(cache, "video", 60000, 1);
        // The local file name is the linear index followed by the id, so index 1 and id video give
        // 1video.
        assertEquals(Uri.fromFile(new File(dir, "1video")), cache.getLocalUri("video", 1));
        assertEquals(result.downloadTimestamp, cache.getDownloadTimestamp("video", 1));
        assertNull(cache.getDownloadTimestamp("other", 1));
    }

    @Test
    public void deleteAssetRemovesFileAndEntryAndTellsTheListener() throws IOException {
        CacheManager cache = create();
        save(cache, "video", 60000, 4);
        // Adds a second serve id; the listener gets both joined by commas, in no asserted order.
        cache.updateFile("video", 4, 60000, "s2");
        Asset asset = cache.getAllAssets().get(cache.generateHash("video", 4));
        cache.deleteAsset(asset, DeleteReason.Consumed);
        assertFalse(asset.toFile(dir).exists());
        // A fresh manager finds nothing, so deletion also rewrote the manifest.
        assertTrue(create().getAllAssets().isEmpty());
        assertSame(asset, deletedAsset);
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2")), new HashSet<>(Arrays.asList(deletedServeIds.split(","))));
        // The reported usage is 4 though the cache is now empty, so it still counts the deleted
        // asset.
        assertEquals(4f, deletedUsage, 0f);
        assertEquals(DeleteReason.Consumed.id, deletedReason);
    }

    @Test
    public void usageAvailableSpaceAndDiskPressure() throws IOException {
        CacheManager cache = create();
        save(cache, "a", 60000, 10);
        save(cache, "b", 60000, 20);
        // Sizes 10 and 20 give usage 30, leaving 70 of the 100-byte limit.
        assertEquals(30, cache.getCacheUsage());
        assertEquals(70, cache.getAvailableDiskSpace());
        cache.setMaxCacheSize(20);
        // Lowering the limit to 20 under usage 30 gives 20 - 30 = -10, not zero.
        assertEquals(-10, cache.getAvailableDiskSpace());
        // With usage 30, a threshold of 30 is not exceeded but one of 29 is.
        cache.setDiskPressureThreshold(30);
        assertFalse(cache.isOverDiskPressureThreshold());
        cache.setDiskPressureThreshold(29);
        assertTrue(cache.isOverDiskPressureThreshold());
    }

    @Test
    public void restartLoadsTheManifestPurgesUnknownFilesAndRejectsForeignManifests() throws IOException {
        // Saves through one manager; a second manager over the same folder must then read the
        // asset back from the manifest.
        save(create(), "video", 60000, 1);
        File stray = new File(dir, "stray");
        assertTrue(stray.createNewFile());
        CacheManager restarted = create();
        assertEquals(FileState.Cached, restarted.getFileState("video", 1));
        // startup deletes the file the manifest does not list and keeps the listed 1video.
        restarted.startup();
        assertFalse(stray.exists());
        assertTrue(new File(dir, "1video").exists());
        File manifest = new File(dir, "manifest.json");
        String saved = Files.readString(manifest.toPath());
        // Both edits start from the saved text, so each changes one thing; a version of 2 makes
        // the next manager start empty.
        Files.writeString(manifest.toPath(), saved.replace("\"version\":1", "\"version\":2"));
        assertTrue(create().getAllAssets().isEmpty());
        // An unknown extra key inside an asset also makes the next manager start empty.
        Files.writeString(manifest.toPath(), saved.replace("\"id\":", "\"extra\":1,\"id\":"));
        assertTrue(create().getAllAssets().isEmpty());
    }

    @Test
    public void assetListQueriesOverTheCachedAssets() throws Exception {
        CacheManager cache = create();
        save(cache, "kept", 60000, 1);
        // ttf 1 lets this one expire during the sleep; shown is displayed after it, so it counts
        // as consumed.
        save(cache, "expired", 1, 2);
        save(cache, "shown", 30000, 3);
        Thread.sleep(5);
        cache.markFileAsDisplayed("shown", 3);
        AssetList assets = cache.getAllAssets();
        long now = cache.getCurrentTime();
        // Only 2expired has a ttl before now; kept and shown lie roughly 60000 and 30000 past
        // their saves.
        assertEquals(Collections.singleton("2expired"), assets.onlyExpired(now).keySet());
        assertEquals(Collections.singleton(assets.get("2expired")), assets.getExpiredAssets(now));
        assertEquals(Collections.singleton("3shown"), assets.onlyConsumed().keySet());
        // Ascending ttl: about save+1, then save+30000, then save+60000.
        assertEquals(Arrays.asList("2expired", "3shown", "1kept"), assets.sort().stream().map(asset -> asset.id).collect(Collectors.toList()));
        // filter drops the listed hashes, so passing 1kept leaves the other two.
        assertEquals(new HashSet<>(Arrays.asList("2expired", "3shown")), assets.filter(Collections.singleton("1kept")).keySet());
    }

    @Test
    public void stubIsAnEmptyCacheWithoutADirectory() {
        // Needs no context or folder; it answers as an empty cache, updates report ERROR_UNDEFINED
        // and purgeUnknownFiles returns 0.
        CacheManager stub = CacheManager.Stub.create();
        assertEquals(FileState.Unknown, stub.getFileState("video", 1));
        assertEquals(0, stub.getCacheUsage());
        assertEquals(0, stub.getAvailableDiskSpace());
        assertEquals(CacheManager.ERROR_UNDEFINED, stub.updateFile("video", 1, 60000, "s1").resultCode);
        assertEquals(0, stub.purgeUnknownFiles());
    }
}
