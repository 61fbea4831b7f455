package com.peltabex.android.marketing.internal.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Class that provides an interface for interacting with an on-disk cache.  Caches contain assets that have an associated TTF.  Assets can also be
 * flagged as expired when
 * their TTF has passed.  Unlike typical on-disk caches, these caches can contain expired assets so that assets that have expired can still be shown to a user.
 */
public abstract class CacheManager {

    // Values for saveResult
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;

    // Value for updateFile when the file is already in cache
    public static final int FILE_ALREADY_CACHED = 1001;

    // Error codes for Result
    public static final int ERROR_VIDEO_TIMEOUT = 402; // HTTP PAYMENT REQUIRED
    /**
     * Used as the error code when saveFile fails with an IOException.
     */
    public static final int ERROR_GENERAL_LINEAR = 400; // HTTP BAD REQUEST
    /**
     * Returned by updateFile when no asset is cached under the id and linear index.
     */
    public static final int ERROR_UNDEFINED = 900;

    /**
     * Stored as a ttl of -1. readAsset accepts any ttl above -2, so -1 survives a manifest round
     * trip.
     */
    public static final int TTL_NEVER_EXPIRE = -1;
    /**
     * With a ttf of 0 the ttl equals the download or update time, so the asset is already past its
     * ttl.
     */
    public static final int TTL_EXPIRE_ON_CONSUME = 0;

    // Values for getFileState
    public enum FileState {
        /**
         * The ids do not follow declaration order. Code that compares states must use the id or
         * the constant, not ordinal().
         */
        Unknown(-1), Downloading(5), Cached(4), Invalid(2), Expired(1), Consumed(3);

        public final int id;

        private FileState(int id) {
            this.id = id;
        }
    }

    /**
     * Interface that is informed when the cache deletes assets.
     */
    public interface Listener {
        /**
         * Size arguments are floats, so byte counts above 2^24 lose precision when passed here.
         */
        void onFileDeleted(String id, float cacheUsage, float maxCacheSize, float fileSize, long localTimeCreated, long localTimeStored, long localTimeUpdated, boolean wasDisplayed, int deleteReasonId);

        void onAssetDeleted(Asset asset);
    }

    public interface Logger {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    public interface TimeProvider {
        long getCurrentTime();

        long getNanoTime();

        boolean timeIsInFuture(long timeToCheck);
    }

    private static final String TAG = CacheManager.class.getName();

    private static final String MANIFEST_FILE = "manifest.json";

    final private Set<String> mCurrentlyDownloadingIds; // a list of ids that are in-flight

    private long mDiskPressureThreshold;
    private long mMaxCacheSize;
    private File mCacheDir;

    /**
     * Empty until init loads the manifest; the Stub never calls init and keeps it empty.
     */
    private AssetList mKnownAssets = new AssetList(); // a cache of the ids of all assets currently in the cache

    private final Listener mListener; // external set of listeners to call

    private final Logger mLogger;

    private final TimeProvider mTimeProvider;

    private CacheManifest mCacheManifest;

    protected CacheManager(CacheManifest cacheManifest,
                           TimeProvider timeProvider,
                           long maxCacheSize,
                           Listener listener,
                           Logger logger) {

        mCacheManifest = cacheManifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        mListener = listener;
        mLogger = logger;
        mCurrentlyDownloadingIds = new HashSet<>();
    }

    /**
     * Takes the raw id and linear index and hashes them itself, so it must not be passed an id
     * from generateHash.
     */
    private void deleteFile(String id, int linIndex, DeleteReason reason) {
        id = generateHash(id, linIndex);

        Asset asset = mKnownAssets.get(id);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    /**
     * Excludes the manifest so purgeUnknownFiles never deletes the cache's own index. With no
     * cache dir nothing is unknown.
     */
    private File[] getUnknownFiles(final Set<String> knownFileNames) {
        if (mCacheDir == null) {
            return new File[0];
        } else {
            return mCacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !knownFileNames.contains(filename) && !filename.equals(MANIFEST_FILE);
                }
            });
        }
    }

    /**
     * Initialize the cache directory for use with this cache manager.  The cache directory will contain
     * one file per asset, and a single file that contains the manifest for the cache.
     *
     * @param cacheDir     The cache dir to use.  Should generally be set to {@link android.content.Context#getExternalCacheDir}.
     * @param writeDirName The name of the folder on disk where the files will be stored
     */
    private void init(File cacheDir, String writeDirName) throws IOException {
        // The directory must exist before the manifest is read, because the manifest path is
        // resolved under mCacheDir.
        mCacheDir = setupDirectory(new File(cacheDir, writeDirName));
        mKnownAssets = loadSavedManifest();
    }

    /**
     * Any read or parse failure yields an empty list, not a partial one. startup then purges every
     * asset file as unknown.
     */
    private AssetList loadSavedManifest() {
        AssetList list = new AssetList();
        File manifest = new File(mCacheDir, MANIFEST_FILE);
        if (manifest.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(manifest);
                // list is replaced only when the whole manifest parses. A version mismatch or a
                // bad asset throws here.
                list = mCacheManifest.deserializeManifest(in);
                mLogger.d(TAG, "Loaded manifest from disk: " + list.size() + " assets");
                mLogger.v(TAG, "Manifest:\n" + list.values());
            } catch (CacheManifest.ManifestException | IOException e) {
                mLogger.d(TAG, "Error occurred trying to load manifest");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            mLogger.d(TAG, "No stored manifest");
        }
        return list;
    }

    /**
     * Called after every change to mKnownAssets. A failed write is only logged, so the file on
     * disk can lag behind memory until the next save.
     */
    private void saveManifest() {
        long start = mTimeProvider.getNanoTime();
        File manifest = new File(mCacheDir, MANIFEST_FILE);
        FileWriter out = null;
        try {
            // Serializes a clone, so the written snapshot is taken from a copy.
            String serializedManifest = mCacheManifest.serializeManifest(mKnownAssets.clone());
            // FileWriter truncates, so each save rewrites the whole manifest.
            out = new FileWriter(manifest);
            out.write(serializedManifest);
            long end = mTimeProvider.getNanoTime();
            mLogger.d(TAG, "Saved manifest to disk: " + mKnownAssets.size() + " assets. Total size: " + mKnownAssets.getDiskUsage() + " in " + (end - start) + "ns");
        } catch (IOException | JSONException e) {
            mLogger.e(TAG, "Failed to serialize cache manifest");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static File setupDirectory(File dir) throws IOException {
        // A plain file with the directory's name is removed first, or mkdirs could never succeed.
        if (dir.isFile()) {
            if (!dir.delete()) {
                throw new IOException(
                        "Failed to create " + dir + " because a file in that name is present and cannot be deleted");
            }
        }
        // The mkdirs result is ignored. The isDirectory check below covers both "already existed"
        // and "failed to create".
        dir.mkdirs();
        // The second argument makes the directory readable by its owner only.
        dir.setReadable(true, true);
        if (!dir.isDirectory()) {
            throw new IOException("Failed to create " + dir);
        }
        return dir;
    }

    /**
     * Deletes the asset from disk and from the manifest, unless it is currently downloading.
     *
     * @param asset The asset to delete
     */
    public synchronized void deleteAsset(Asset asset, DeleteReason reason) {
        // Ids here are cache ids as made by generateHash, not raw ids.
        if (mCurrentlyDownloadingIds.contains(asset.id)) {
            // Deleting the file won't really do anything since a write is in-flight to it. Skip it.
            // The write should fail and be deleted as well
            mLogger.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
        } else {
            mLogger.v(TAG, "Deleting asset: " + asset);
            // Captured before removal so the listener sees usage including the deleted file.
            long cacheUsageBeforeDelete = this.getCacheUsage();

            // It's gone. Boom!
            asset.toFile(mCacheDir).delete();

            mKnownAssets.remove(asset);
            mListener.onAssetDeleted(asset);

            // serveIds are joined as one comma-separated string. Displayed means
            // lastDisplayedTimestamp is set and positive.
            mListener.onFileDeleted(TextUtils.join(",", asset.serveIds),
                                    cacheUsageBeforeDelete,
                                    mMaxCacheSize,
                                    asset.fileSize,
                                    getCurrentTime(),
                                    asset.downloadTimestamp,
                                    asset.lastUpdateTimestamp,
                                    asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0,
                                    reason.id);
            // Persisted last, after the file is gone and listeners are told.
            saveManifest();
        }
    }

    /**
     * Method to generate the uid used when saving files.  This is used to derive the path where the file is stored on disk.
     *
     * @param uniqueFileId A unique identifier for the file, such as a UUID or url
     * @param linIndex     The linear index of the file
     * @return The linear index followed by the unique file id.
     */
    public synchronized String generateHash(String uniqueFileId, int linIndex) {
        // The linear index is prefixed to the id, e.g. id "abc" with linIndex 2 gives "2abc". The
        // result is also the file name on disk.
        return Integer.toString(linIndex) + uniqueFileId;
    }

    /**
     * Gets a clone of the list of assets known to the cachemanager
     *
     * @return A list of ids to assets
     */
    public synchronized AssetList getAllAssets() {
        return mKnownAssets.clone();
    }

    public synchronized long getAvailableDiskSpace() {
        // Can go negative once usage exceeds the maximum, e.g. max 100 and usage 120 give -20.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Method for determining how much space is consumed on disk by the cache.  This method does not do any IO, it simply calculates the amount of space used by the files on disk.
     *
     * @return The number of bytes this cache is consuming on disk
     */
    public synchronized long getCacheUsage() {
        // Sums sizes recorded in the manifest, so files written but not registered are not
        // counted.
        return mKnownAssets.getDiskUsage();
    }

    public synchronized long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    public synchronized long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    /**
     * Gets the timestamp of when a file was downloaded locally.
     *
     * @param id       The id of the file to look up
     * @param linIndex The linear index specific to this id
     * @return A null object if the file isn't in the cache, otherwise the long time stored
     */
    public synchronized Long getDownloadTimestamp(String id, int linIndex) {
        // Stays null when the id and linear index are not cached.
        Long timestamp = null;
        String cacheId = generateHash(id, linIndex);
        Asset targetAsset = mKnownAssets.get(cacheId);
        if (targetAsset != null) {
            timestamp = targetAsset.downloadTimestamp;
        }
        return timestamp;
    }


    /**
     * Checks the cache state of an asset with the passed id.
     *
     * @param id The id to check
     * @return Returns Unknown if no cached or in-flight file matches the passed id, Downloading if a file matches but is still writing, Cached if the file is in the cache and not expired,
     * Expired if the file's TTF has passed, or Consumed if the file has been consumed and can no longer be shown.  This method does
     * not do any disk IO.
     */
    public synchronized FileState getFileState(String id) {
        // Expects a cache id from generateHash. Use the two-argument overload for a raw id.
        Asset asset = mKnownAssets.get(id);
        FileState state;

        if (asset == null) {
            if (mCurrentlyDownloadingIds.contains(id)) {
                state = FileState.Downloading;
            } else {
                state = FileState.Unknown;
            }
        } else if (asset.ttl != TTL_NEVER_EXPIRE && !mTimeProvider.timeIsInFuture(asset.ttl)) {
            state = FileState.Expired;
        } else if (asset.isConsumed()) {
            state = FileState.Consumed;
        } else {
            state = FileState.Cached;
        }
        return state;
    }

    public synchronized FileState getFileState(String id, int linIndex) {
        String cacheId = generateHash(id, linIndex);
        return getFileState(cacheId);
    }

    public synchronized Uri getLocalUri(String id, int linIndex) {
        String cacheId = generateHash(id, linIndex);
        // Expects the asset to be in the cache. An unknown id gives a null asset here and the call
        // throws.
        return Uri.fromFile(mKnownAssets.get(cacheId).toFile(mCacheDir));
    }

    /**
     * @return the total size of the disk cache in bytes
     */
    public synchronized long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public synchronized boolean isOverDiskPressureThreshold() {
        // Strictly greater: usage equal to the threshold is not over it.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    /**
     * Marks the file with that id as displayed
     *
     * @param id       The id of the file to mark
     * @param linIndex The linear index specific to this id
     */
    public synchronized void markFileAsDisplayed(String id, int linIndex) {
        // Unknown ids are ignored, and nothing is saved then.
        String cacheId = generateHash(id, linIndex);
        Asset asset = mKnownAssets.get(cacheId);
        if (asset != null) {
            asset.lastDisplayedTimestamp = mTimeProvider.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * Removes every file in the cache dir that the manifest does not list, except the manifest
     * itself. Returns how many were deleted.
     */
    public synchronized int purgeUnknownFiles() {
        //Clean up any files that may exist, but aren't part of the manifest (ie, files who were
        // written but not registered before closing).
        int i = 0;
        File[] unknownFiles = getUnknownFiles(mKnownAssets.getAllFilenamesOnDisk());
        for (File unknownFile : unknownFiles) {
            if (unknownFile.delete()) {
                i++;
            }
        }
        mLogger.d(TAG, "Deleted " + i + " unknown files from cache dir");
        return i;
    }

    /**
     * Writes the contents of the passed stream to disk and registers the file in the manifest.
     *
     * @param id          The id of the file to save.
     * @param ttf         The time after which the file expires, or TTL_NEVER_EXPIRE.
     * @param linearIndex The specific linear index from a list of VPAID media urls
     * @param serveId     The serve id to associate with the file
     * @param timeoutMs   If the amount of time taken to download exceeds this value, an error will be sent
     * @param inputStream Inputstream containing the body of the file
     */
    public synchronized CacheResult saveFile(String id, long ttf, int linearIndex, String serveId, long timeoutMs, InputStream inputStream) {
        String cacheId = generateHash(id, linearIndex);

        // nanoTime measures elapsed download time. currentTimeMillis below is the wall-clock
        // timestamp stored with the asset.
        final long startTime = mTimeProvider.getNanoTime();

        final long downloadTimestamp = mTimeProvider.getCurrentTime();
        //Open file for writing
        FileOutputStream fileOutputStream = null;

        try {
            // Writes under the cache id, so a second save with the same id and linear index
            // overwrites the same file.
            File saveFile = new File(mCacheDir, cacheId);
            fileOutputStream = new FileOutputStream(saveFile);

            byte buffer[] = new byte[1024 * 4];
            for (; ; ) {
                int read = inputStream.read(buffer);
                if (read == -1) break;

                final long endTime = mTimeProvider.getNanoTime();
                // Nanoseconds to milliseconds, e.g. 2,500,000,000 ns gives 2500 ms.
                long downloadTimeMillis = (endTime - startTime) / 1000000;
                // Checked after each read and before writing it. On timeout the partial file stays
                // on disk but is not registered, so purgeUnknownFiles removes it later.
                if (downloadTimeMillis >= timeoutMs) {
                    return new CacheResult(null, downloadTimeMillis, linearIndex, ERROR_VIDEO_TIMEOUT);
                }

                fileOutputStream.write(buffer, 0, read);

            }
        } catch (IOException e) {
            mLogger.w(TAG, "An error occured downloading a file");
            final long endTime = mTimeProvider.getNanoTime();
            long downloadTimeMillis = (endTime - startTime) / 1000000;
            return new CacheResult(null, downloadTimeMillis, linearIndex, ERROR_GENERAL_LINEAR);
        } finally {
            // The caller's stream is closed on every path, including timeout and error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // ttf is relative; e.g. downloadTimestamp 1,000,000 with ttf 60,000 gives ttl 1,060,000.
        final long ttl = ttf == TTL_NEVER_EXPIRE ? TTL_NEVER_EXPIRE : downloadTimestamp + ttf; // if no TTF supplied, never expire

        // Registered only after a complete write. Error returns above never reach this.
        mKnownAssets.put(new Asset(cacheId, ttl, id, linearIndex, downloadTimestamp, downloadTimestamp, null, serveId));

        final long endTime = mTimeProvider.getNanoTime();
        // Measured before the manifest save, so it covers only the download.
        long downloadTimeMillis = (endTime - startTime) / 1000000;
        // Saved after registering so the on-disk manifest includes the new asset.
        saveManifest();
        return new CacheResult(downloadTimestamp, downloadTimeMillis, linearIndex, FILE_SUCCESSFULLY_DOWNLOADED);
    }

    public synchronized void setDiskPressureThreshold(long diskPressureThreshold) {
        mDiskPressureThreshold = diskPressureThreshold;
    }

    /**
     * @param maxCacheSize Set the maximum size that this cache can eat up on disk
     */
    public synchronized void setMaxCacheSize(long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
    }

    public synchronized void startup() {
        // Runs after init has loaded the manifest. Before that every file would count as unknown.
        purgeUnknownFiles();
    }

    /**
     * Refreshes an existing asset without downloading again. The ttl restarts from now, not from
     * the original download.
     */
    public synchronized CacheResult updateFile(String id, int linearIndex, int ttf, String serveId) {
        final long currentTimeMillis = getCurrentTime();

        String cachedId = generateHash(id, linearIndex);
        Asset existingAsset = mKnownAssets.get(cachedId);
        if (existingAsset == null) {
            return new CacheResult(currentTimeMillis, 0, linearIndex, ERROR_UNDEFINED);
        } else {
            existingAsset.lastUpdateTimestamp = currentTimeMillis;
            existingAsset.ttl = (ttf == TTL_NEVER_EXPIRE) ? TTL_NEVER_EXPIRE : currentTimeMillis + ttf;
            // serveIds accumulate across updates; earlier ones are kept.
            existingAsset.serveIds.add(serveId);
            saveManifest();
            // Reports the original download time and zero duration, since nothing was transferred.
            return new CacheResult(existingAsset.downloadTimestamp, 0, linearIndex, FILE_ALREADY_CACHED);
        }
    }

    public static final class Default extends CacheManager {
        private Default(long maxCacheSize, Listener listener, Logger logger) {
            super(new CacheManifest(), new TimeProviderImpl(), maxCacheSize, listener, logger);
        }

        /**
         * Creates a cache manager that stores its files in a subfolder of the external cache directory.
         *
         * @param peltabexContext  Provides access to Peltabex.
         * @param cacheSubfolder Folder under {@link android.content.Context#getExternalCacheDir()} to store files in. If multiple components want to use the cache every component should use
         *                       their own subfolder.
         * @param maxCacheSize   The amount of space this cache is allowed to consume.
         * @param listener       Listener to inform when the cache loses assets.
         * @return A new cache manager
         * @throws IOException if the cache directory is unavailable or cannot be created
         */
        public static CacheManager create(PeltabexContext peltabexContext, String cacheSubfolder, long maxCacheSize,
                                          Listener listener)
                throws IOException {
            File externalCacheDir = peltabexContext.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is not available.
            if (externalCacheDir == null) {
                throw new IOException("External cache directory is unavailable");
            }

            CacheManager cacheManager = new Default(maxCacheSize, listener, new LoggerImpl(peltabexContext.getLogger()));
            // init may throw IOException when the subfolder cannot be created.
            cacheManager.init(externalCacheDir, cacheSubfolder);
            return cacheManager;
        }

        private static final class TimeProviderImpl implements TimeProvider {
            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }

            @Override
            public long getNanoTime() {
                return System.nanoTime();
            }

            @Override
            public boolean timeIsInFuture(long timeToCheck) {
                // Compares against wall-clock milliseconds, the same clock used for stored ttl
                // values.
                return System.currentTimeMillis() < timeToCheck;
            }
        }

        private static final class LoggerImpl implements Logger {
            private PeltabexLogger mLogger;

            private LoggerImpl(PeltabexLogger logger) {
                mLogger = logger;
            }

            @Override
            public void v(String tag, String msg) {
                mLogger.v(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                mLogger.d(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                mLogger.i(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                mLogger.w(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                mLogger.e(tag, msg);
            }
        }
    }

    public static final class Stub extends CacheManager {
        private Stub() {
            // The clock is fixed at 0 and no ttl is ever in the future. Listener and logger do
            // nothing, and the max size is 0. init is never called here.
            super(new CacheManifest(), new TimeProvider() {
                      @Override
                      public boolean timeIsInFuture(long timeToCheck) {
                          return false;
                      }

                      @Override
                      public long getCurrentTime() {
                          return 0;
                      }

                      @Override
                      public long getNanoTime() {
                          return 0;
                      }
                  }, 0, new Listener() {
                      @Override
                      public void onFileDeleted(String id, float cacheUsage, float maxCacheSize, float fileSize, long localTimeCreated, long localTimeStored, long localTimeUpdated, boolean wasDisplayed,
                                                int deleteReasonId) {
                      }

                      @Override
                      public void onAssetDeleted(Asset asset) {
                      }
                  }, new Logger() {
                      @Override
                      public void v(String tag, String msg) {
                      }

                      @Override
                      public void d(String tag, String msg) {
                      }

                      @Override
                      public void i(String tag, String msg) {
                      }

                      @Override
                      public void w(String tag, String msg) {
                      }

                      @Override
                      public void e(String tag, String msg) {
                      }
                  }
            );
        }

        public static CacheManager create() {
            return new Stub();
        }
    }
}
