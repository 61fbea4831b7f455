/*
 * Dagger module that builds the marketing content services from a PeltabexContext: a disk cache in
 * a subfolder of the external cache, the no-view mediator, and a VAST video purger running on the
 * RxJava io scheduler. Creating the cache can throw IOException, and callers then get a stub
 * cache, so injection does not fail when the external cache is missing. The providers are
 * unscoped, so each injection builds a new instance.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.peltabex.android.marketing.internal.vast.VastVideoPurger;

import java.io.IOException;

import dagger.Module;
import dagger.Provides;
import rx.schedulers.Schedulers;

/**
 * Provides the marketing content's cache, its no-view mediator and the VAST video purger.
 */
@Module
public class ContentModule {
    private static final String TAG = ContentModule.class.getSimpleName();
    private static final String CACHE_SUBFOLDER = "marketing_content";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, computed in int arithmetic, which fits.
     */
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;

    @Provides
    CacheManager provideCacheManager(PeltabexContext peltabex) {
        final PeltabexLogger logger = peltabex.getLogger();
        try {
            return CacheManager.Default.create(peltabex, CACHE_SUBFOLDER, MAX_CACHE_SIZE, new CacheManager.Listener() {
                @Override
                public void onFileDeleted(String id, float cacheUsage, float maxCacheSize, float fileSize, long localTimeCreated, long localTimeStored, long localTimeUpdated,
                                          boolean wasDisplayed, int deleteReasonId) {
                    logger.d(TAG, "Deleted cached file of serve ids " + id + " for reason " + deleteReasonId);
                }

                @Override
                public void onAssetDeleted(Asset asset) {
                    logger.d(TAG, "Deleted cached asset " + asset);
                }
            });
        } catch (IOException e) {
            // Reached when no external cache directory exists, as ContentModuleTest shows; the
            // stub answers as an empty cache without a folder.
            logger.w(TAG, "Content cache unavailable, using a stub: " + e.getMessage());
            return CacheManager.Stub.create();
        }
    }

    @Provides
    NoViewContentMediator provideNoViewContentMediator() {
        return new NoViewContentMediator();
    }

    @Provides
    VastVideoPurger provideVastVideoPurger(PeltabexContext peltabex) {
        return new VastVideoPurger(peltabex, peltabex.getLogger(), Schedulers.io());
    }
}
