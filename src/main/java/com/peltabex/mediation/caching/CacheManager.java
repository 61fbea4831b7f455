/*
 * Keeps a directory named fuseCache under the given root, plus an in-memory AssetList describing
 * its files, keyed by size followed by file name. The constructor creates the directory and loads
 * manifest.json, so knownAssets is assigned before any other method runs; startup then deletes
 * every file in the directory that the manifest does not name. saveFile, updateFile,
 * markFileAsDisplayed and deleteAsset each change knownAssets and then rewrite the whole manifest
 * through saveManifest.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class CacheManager {

    public interface AssetDeleteListener {
        void onAssetDeleted(Asset asset);
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();
        void onVastCacheSweepFinished(String statusString);
    }

    /**
     * Called once per deleted asset with the comma-joined serve ids, the cache usage measured
     * before the deletion, the size limit, the asset's size and timestamps, whether it was ever
     * displayed and the delete reason's id.
     */
    public interface Listener {
        void onFileDeleted(String serveIds, float cacheUsageBefore, float maxCacheSize, float thisFileSize,
                           long currentTime, long downloadTimestamp, long lastUpdateTimestamp, boolean wasDisplayed, int reason);
    }

    /**
     * Clock used for timestamps and durations here; timeIsInFuture reads System.currentTimeMillis
     * directly, so overriding getCurrentTime alone does not change the expiry check in
     * getFileState.
     */
    public static class TimeProvider {
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public long getNanoTime() {
            return System.nanoTime();
        }

        public boolean timeIsInFuture(long compareTime) {
            return System.currentTimeMillis() < compareTime;
        }
    }

    private final static String TAG = "Cache - CacheManager";

    final static String CACHE_DIRECTORY = "fuseCache";
    static final String MANIFEST_FILE = "manifest.json";

    /**
     * The file has been downloaded when this code is returned
     */
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    /**
     * The manifest already contains this file, but the ttl has been updated.
     */
    public static final int FILE_ALREADY_CACHED = 1001;

    private long maxCacheSize;
    /**
     * Stays 0 until setDiskPressureThreshold is called, so until then any non-zero usage counts as
     * over the threshold.
     */
    private long diskPressureThreshold;
    CacheManifest mManifest;
    final private TimeProvider mTime;
    private Timer cleanupTimer;

    AssetList knownAssets;
    /**
     * Ids listed here are skipped by deleteAsset, and getFileState reports them as Downloading
     * while they are not yet in knownAssets.
     */
    Set<String> currentlyDownloadingIds;
    private final File mCacheDir;

    private final Listener mListener;

    private DebugListener mDebugListener;
    private AssetDeleteListener mAssetDeleteListener;

    public CacheManager(File rootDir, CacheManifest manifest, TimeProvider time, long maxCacheSize, Listener listener) {
        this.mCacheDir = setupCacheDirectory(new File(rootDir, CACHE_DIRECTORY));
        this.mManifest = manifest;
        this.mTime = time;
        this.maxCacheSize = maxCacheSize;
        this.currentlyDownloadingIds = new HashSet<String>();
        this.mListener = listener;

        loadSavedManifest();
    }

    private void closeQuietly(Closeable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (IOException io) {
            // ignored
        }
    }

    /**
     * A plain file occupying the path is deleted first; then the directory is created and given
     * owner read permission. Null is returned when no directory exists afterwards, and
     * getUnknownFiles treats null as an empty directory.
     */
    static File setupCacheDirectory(File cacheDir) {
        if (cacheDir.isFile()) {
            boolean deleted = cacheDir.delete();
            if (!deleted) {
                FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
            }
        }

        cacheDir.mkdirs();
        cacheDir.setReadable(true, true);
        if (!cacheDir.isDirectory()) {
            FuseLog.e(TAG, "Cache directory could not be created");
            cacheDir = null;
        }

        return cacheDir;
    }

    void deleteAsset(Asset asset, DeleteReason reason) {
        // An asset that is still downloading keeps both its file and its entry.
        if (currentlyDownloadingIds.contains(asset.id)) {
            FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }
        FuseLog.v(TAG, "Deleting asset: " + asset);

        // Measured before removal, so the listener sees usage that still includes this asset's
        // size.
        long usageBefore = getCacheUsage();

        asset.toFile(mCacheDir).delete();
        knownAssets.remove(asset);
        if (mAssetDeleteListener != null) {
            mAssetDeleteListener.onAssetDeleted(asset);
        }

        // wasDisplayed is true only for a non-null display time above 0.
        mListener.onFileDeleted(StringUtil.join(asset.serveIds, ","), usageBefore, maxCacheSize, asset.fileSize,
                mTime.getCurrentTime(), asset.downloadTimestamp, asset.lastUpdateTimestamp,
                null != asset.lastDisplayedTimestamp &&  asset.lastDisplayedTimestamp > 0, reason.id);

        saveManifest();
    }

    public void deleteFile(String file, int size, DeleteReason reason) {
        String key = generateHash(file, size);
        Asset asset = knownAssets.get(key);

        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    /**
     * Not a digest: the decimal size is prefixed to the name, so size 2048 and "a.mp4" give
     * "2048a.mp4". This string is both the knownAssets key and the file name saveFile writes.
     */
    String generateHash(String file, int size) {
        return Integer.toString(size) + file;
    }

    public AssetList getAllAssets() {
        // Callers get the clone, not the live knownAssets.
        return knownAssets.clone();
    }

    public long getAvailableDiskSpace() {
        // Goes negative once usage exceeds the limit; a limit of 100 with usage 120 gives -20.
        return  getMaxCacheSize() - getCacheUsage();
    }

    public long getCacheUsage() {
        return knownAssets.getDiskUsage();
    }

    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    public long getDiskPressureThreshold() {
        return diskPressureThreshold;
    }

    public Long getDownloadTimestamp(String file, int size) {
        String hash = generateHash(file, size);
        Asset a = knownAssets.get(hash);
        return a != null ? a.downloadTimestamp : null;
    }

    /**
     * Checks run in order: expired, consumed, cached. A ttl of -1 never expires; otherwise the
     * asset is Expired once the clock reaches ttl, as with ttl 5000 at time 5000. Downloading is
     * reported only for keys not yet in knownAssets, and Invalid is never returned here.
     */
    public FileState getFileState(String hash) {
        Asset a = knownAssets.get(hash);

        if (a != null) {
            if (a.ttl != -1L && !mTime.timeIsInFuture(a.ttl)) {
                return FileState.Expired;
            } else if (a.isConsumed()) {
                return FileState.Consumed;
            } else {
                return FileState.Cached;
            }
        }

        if (currentlyDownloadingIds.contains(hash)) {
            return FileState.Downloading;
        }

        return FileState.Unknown;
    }

    public FileState getFileState(String file, int size) {
        String hash = generateHash(file, size);
        return getFileState(hash);
    }

    public Uri getLocalUri(String file, int size) {
        String hash = generateHash(file, size);
        // Precondition: the file must already be in knownAssets; the Uri points at the
        // size-prefixed name inside the cache directory.
        return Uri.fromFile(knownAssets.get(hash).toFile(mCacheDir));
    }


    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    File[] getUnknownFiles(final Set<String> knownFiles) {
        if (mCacheDir == null) {
            return new File[]{};
        }

        return mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !knownFiles.contains(filename) && !filename.equals(MANIFEST_FILE);
            }
        });
    }

    public boolean isOverDiskPressureThreshold() {
        return getCacheUsage() > getDiskPressureThreshold();
    }

    /**
     * A missing manifest and an IOException while reading both leave knownAssets as a new empty
     * list, and the stream is closed in every case.
     */
    public void loadSavedManifest() {
        InputStream fis = null;
        try {
            File manifestFile = new File(mCacheDir, MANIFEST_FILE);
            if (manifestFile.exists()) {
                fis = new FileInputStream(manifestFile);
                knownAssets = mManifest.deserializeManifest(fis);
                FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
                FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());
            } else {
                knownAssets = new AssetList();
                FuseLog.d(TAG, "No stored manifest");
            }
        } catch (IOException io) {
            FuseLog.d(TAG, "Error occured trying to load manifest");
            knownAssets = new AssetList();

        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Unknown files are ignored, and no manifest write happens for them.
     */
    public void markFileAsDisplayed(String file, int size) {
        String hash = generateHash(file, size);
        Asset a = knownAssets.get(hash);
        if (a != null) {
            a.lastDisplayedTimestamp = mTime.getCurrentTime();
            saveManifest();
        }
    }

    int purgeUnknownFiles() {
        int purged = 0;
        File unknownFiles[] = getUnknownFiles(knownAssets.getAllFilenamesOnDisk());

        for (File toDelete : unknownFiles) {
            // Only successful deletions are counted.
            if (toDelete.delete()) {
                purged++;
            }
        }
        FuseLog.d(TAG, "Deleted " + purged + " unknown files from cache dir");
        return purged;
    }

    /**
     * Copies vastStream in 4096-byte chunks into a file named by generateHash, then records an
     * asset and saves the manifest. The finally block closes both streams on every path, including
     * the early timeout return.
     */
    public CacheResult saveFile(String file, long ttl, int size, String serveId, long timeoutMS,
                                InputStream vastStream) {
        final String assetHash = generateHash(file, size);
        long startTime = mTime.getNanoTime();
        long now = mTime.getCurrentTime();
        CacheResult saveResult;
        FileOutputStream fos = null;

        try {
            File store = new File(mCacheDir, assetHash);
            fos = new FileOutputStream(store);
            int read;
            byte[] buffer = new byte[4096];

            while ((read = vastStream.read(buffer)) != -1) {
                // Elapsed time is checked only after each read returns, so a read that blocks can
                // run past timeoutMS. With timeoutMS 3000, a read returning at 3100 ms gives code
                // 402 without writing that chunk; the partial file stays on disk and no new entry
                // is added.
                long timeItTookToSaveMS = (mTime.getNanoTime() - startTime) / 1000000L;

                if (timeItTookToSaveMS >= timeoutMS) {
                    return new CacheResult(null, timeItTookToSaveMS, size, 402);
                }

                fos.write(buffer, 0, read);
            }

            // Closing here, before the asset is recorded, means a failing close ends in the
            // IOException branch with code 400.
            vastStream.close();
            fos.close();

            // a ttl of -1 marks a permanently cached file
            long absoluteExpiry = ttl == -1L ? -1L : now + ttl;
            // With now 10000 and ttl 60000 the expiry is 70000. fileSize is taken from size, not
            // from the bytes copied, and the put below replaces any existing entry with the same
            // key.
            Asset newAsset = new Asset(assetHash, absoluteExpiry, file, size, now, now, null, serveId);

            knownAssets.put(newAsset);


            long timeItTookToSaveMS = (mTime.getNanoTime() - startTime) / 1000000L;
            saveResult = new CacheResult(now, timeItTookToSaveMS, size, FILE_SUCCESSFULLY_DOWNLOADED);
            saveManifest();

        } catch (IOException e) {
            FuseLog.w(TAG, "An error occured downloading a file");
            long timeItTookToSaveMS = (mTime.getNanoTime() - startTime) / 1000000L;
            saveResult = new CacheResult(null, timeItTookToSaveMS, size, 400);
        } finally {

            closeQuietly(fos);
            closeQuietly(vastStream);

        }

        return saveResult;
    }

    /**
     * The only synchronized method here. An IOException is printed and not rethrown, so the
     * in-memory list and the file on disk can differ afterwards.
     */
    public synchronized void saveManifest() {
        long startTime = mTime.getNanoTime();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        String manifest = mManifest.serializeManifest(knownAssets.clone());

        FileWriter fstream = null;
        try {
            fstream = new FileWriter(manifestFile);
            fstream.write(manifest);
            fstream.close();

            long endTime = mTime.getNanoTime();
            FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " +
                    knownAssets.getDiskUsage() + " in " + (endTime - startTime) + "ns");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fstream);
        }
    }

    public void setAssetDeleteListener(AssetDeleteListener assetDeleteListener) {
        this.mAssetDeleteListener = assetDeleteListener;
    }

    public void setDebugListener(DebugListener debugListener) {
        this.mDebugListener = debugListener;
    }

    public void setDiskPressureThreshold(long diskPressureThreshold) {
        this.diskPressureThreshold = diskPressureThreshold;
    }

    public void setMaxCacheSize(long targetCacheSize) {
        this.maxCacheSize = targetCacheSize;
    }

    public void startup() {
        purgeUnknownFiles();
    }

    /**
     * Updates the cached file's TTL and adds the serve id to it
     * @param file requested file
     * @param size requested file size
     * @param newTtl new time to live
     * @return result of operation.
     */
    public CacheResult updateFile(String file, int size, int newTtl, String serveId) {
        long now = mTime.getCurrentTime();
        String hash = generateHash(file, size);
        CacheResult saveResult = null;
        Asset toUpdate = knownAssets.get(hash);

        if (null == toUpdate) {
            // An unknown file yields code 900 stamped with the current time, and nothing is saved.
            saveResult = new CacheResult(now, 0, size, 900);
        } else {
            toUpdate.lastUpdateTimestamp = now;
            // -1 stays permanent as in saveFile; any other value becomes now plus newTtl.
            toUpdate.ttl = newTtl == -1 ? -1L : now + newTtl;
            toUpdate.serveIds.add(serveId);

            // Reports the original download time rather than now, with a duration of 0.
            saveResult = new CacheResult(toUpdate.downloadTimestamp, 0, size, FILE_ALREADY_CACHED);
            saveManifest();
        }
        return saveResult;
    }

    /**
     * Use id for the numeric code, since it does not follow declaration order.
     */
    public static enum FileState {
        Unknown(-1), Downloading(5), Cached(4), Invalid(2), Expired(1), Consumed(3);

        public final int id;

        private FileState(int id) {
            this.id = id;
        }
    }

}
