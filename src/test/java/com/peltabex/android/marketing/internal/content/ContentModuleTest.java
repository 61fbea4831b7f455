/*
 * Robolectric tests of ContentModule's factories with one fixed PeltabexContext, and of what they
 * build: which cache type is chosen, what the no-view mediator posts and starts, and which videos
 * the VAST purger deletes. The purger is checked by polling Robolectric's captured log for its
 * completion message before asserting on files.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.peltabex.android.marketing.internal.vast.VastVideoPurger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContentModuleTest {
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PeltabexContext peltabex = new PeltabexContext(app);
    private final Provider<PeltabexContext> provider = () -> peltabex;
    /**
     * Under the internal cache dir, not the external one that the cache manager uses.
     */
    private final File videoCache = new File(peltabex.getCacheDir(), "fuse_vast_cache");

    private VastVideoPurger purger() {
        // Builds the purger through the module's factory, as injection would, with the io
        // scheduler the module passes.
        return ContentModule_ProvideVastVideoPurgerFactory.create(new ContentModule(), provider).get();
    }

    private static void awaitPurge() throws InterruptedException {
        // Checks up to 500 times, 10 ms apart, for about 5 seconds in all, and fails if the
        // message never appeared.
        for (int i = 0; i < 500 && !purgeCompleted(); i++) {
            Thread.sleep(10);
        }
        assertTrue(purgeCompleted());
    }

    private static boolean purgeCompleted() {
        // ShadowLog keeps android.util.Log calls, which PeltabexLogger makes, so the purger's
        // messages are searchable by tag.
        return ShadowLog.getLogsForTag(VastVideoPurger.class.getSimpleName()).stream()
                .anyMatch(log -> log.msg.equals("VAST video cache purge completed"));
    }

    @Test
    public void factoriesGiveTheContentPartsForTheProvidedContext() {
        ContentModule module = new ContentModule();
        // Default comes back when an external cache exists, and creating it makes the
        // marketing_content folder.
        assertTrue(ContentModule_ProvideCacheManagerFactory.create(module, provider).get() instanceof CacheManager.Default);
        assertTrue(new File(peltabex.getExternalCacheDir(), "marketing_content").isDirectory());
        assertEquals(NoViewContentMediator.CONTENT_PROVIDER, ContentModule_ProvideNoViewContentMediatorFactory.create(module).get().getContentProvider());
        assertNotNull(purger());
    }

    @Test
    public void cacheManagerFallsBackToTheStubWithoutExternalCache() {
        // No external cache dir makes cache creation throw, so the provider must return the stub
        // instead of failing.
        PeltabexContext noExternalCache = new PeltabexContext(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertTrue(ContentModule_ProvideCacheManagerFactory.create(new ContentModule(), () -> noExternalCache).get() instanceof CacheManager.Stub);
    }

    @Test
    public void noViewMediatorMarksContentLoadedAndStartsManagement() {
        NoViewContentMediator mediator = ContentModule_ProvideNoViewContentMediatorFactory.create(new ContentModule()).get();
        Bus bus = new Bus();
        final List<MarketingContent<?>> loaded = new ArrayList<>();
        // Otto matches @Subscribe methods by parameter type, so this hears every MarketingContent
        // posted on the bus.
        bus.register(new Object() {
            @Subscribe
            public void onLoaded(MarketingContent<?> content) {
                loaded.add(content);
            }
        });
        MarketingContent<NoViewContentMediator.Model> content = new MarketingContent<>();
        MarketingContentActions.MarketingContentActionContext actionContext = new MarketingContentActions.MarketingContentActionContext(bus);
        assertNotNull(mediator.buildContentModel(content, actionContext, new JsonObject()));
        assertNull(mediator.buildContentView(content, actionContext));
        // After both builder calls the content has been posted exactly once; which call posts it
        // is not pinned here.
        assertEquals(Collections.singletonList(content), loaded);
        mediator.startManagement(new PeltabexBillboard.AttachParameters(), content, app);
        // Robolectric records the started service rather than running it, so its next started
        // intent names the class.
        assertEquals(BillboardManagementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void purgeDeletesVideosOlderThanThreeDaysAndKeepsNewerOnes() throws Exception {
        assertTrue(videoCache.mkdirs());
        File old = new File(videoCache, "old.mp4");
        File recent = new File(videoCache, "recent.mp4");
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        // The old file is set 96 hours back and the recent one 1 hour back; only the old one may
        // be purged.
        assertTrue(old.setLastModified(now - 96 * HOUR) && recent.setLastModified(now - HOUR));
        purger().purge();
        awaitPurge();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void purgeWithoutTheFolderOnlyLogs() throws Exception {
        purger().purge();
        awaitPurge();
        // With no fuse_vast_cache folder the purge still logs completion and does not create the
        // folder.
        assertFalse(videoCache.exists());
    }
}
