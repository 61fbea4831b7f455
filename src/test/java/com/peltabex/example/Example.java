/*
 * Runs the content pieces end to end as a host app would. It builds the cache, mediator and purger
 * from ContentModule with one context, saves two files and displays one. It then prints states and
 * usage, deletes the displayed file, builds a view on a bus and requests a purge. Results go to
 * standard out, and nothing is asserted.
 */
package com.peltabex.example;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.peltabex.android.marketing.internal.cache.DeleteReason;
import com.peltabex.android.marketing.internal.content.ContentModule;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideCacheManagerFactory;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideNoViewContentMediatorFactory;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideVastVideoPurgerFactory;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.NoViewContentMediator;
import com.peltabex.android.marketing.internal.vast.VastVideoPurger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the Android host: run it with
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        PeltabexContext peltabex = new PeltabexContext(RuntimeEnvironment.getApplication());
        // Every factory gets this same context, so all pieces write through one logger.
        Provider<PeltabexContext> provider = () -> peltabex;
        ContentModule module = new ContentModule();
        CacheManager cache = ContentModule_ProvideCacheManagerFactory.create(module, provider).get();
        NoViewContentMediator mediator = ContentModule_ProvideNoViewContentMediatorFactory.create(module).get();
        VastVideoPurger purger = ContentModule_ProvideVastVideoPurgerFactory.create(module, provider).get();

        // saveFile records its linear index as the asset's size, so each file passes its byte count.
        String[] ids = {"welcome", "banner"};
        byte[][] files = {"a welcome video".getBytes(), "a banner".getBytes()};
        for (int i = 0; i < ids.length; i++) {
            // Saves with a one-hour ttf of 3,600,000, a timeout of 10000 and a distinct serve id;
            // the two indexes are 15 and 8.
            cache.saveFile(ids[i], 60 * 60 * 1000, files[i].length, "serve-" + i, 10000, new ByteArrayInputStream(files[i]));
        }
        // Sleeps so the display time falls after the save, making welcome read Consumed rather
        // than Cached.
        Thread.sleep(2);
        cache.markFileAsDisplayed(ids[0], files[0].length);
        for (int i = 0; i < ids.length; i++) {
            // Lookups repeat the id and linear index used when saving, since both make up the
            // hash.
            System.out.println(ids[i] + ": " + cache.getFileState(ids[i], files[i].length) + " at " + cache.getLocalUri(ids[i], files[i].length));
        }
        // Usage here is the recorded sizes, 15 + 8 = 23.
        System.out.println("cache usage: " + cache.getCacheUsage() + " of " + cache.getMaxCacheSize());
        // Deleting with reason Consumed calls the module's listener, which logs the deletion at
        // debug level.
        cache.deleteAsset(cache.getAllAssets().get(cache.generateHash(ids[0], files[0].length)), DeleteReason.Consumed);
        System.out.println("cache usage after deleting " + ids[0] + ": " + cache.getCacheUsage());

        Bus bus = new Bus();
        bus.register(new Object() {
            @Subscribe
            public void onLoaded(MarketingContent<?> content) {
                System.out.println("content loaded: " + content);
            }
        });
        // The no-view mediator builds a null view, as ContentModuleTest checks, so this prints
        // null.
        System.out.println("content view: " + mediator.buildContentView(new MarketingContent<>(), new MarketingContentActions.MarketingContentActionContext(bus)));
        // Nothing waits for the purge here, unlike ContentModuleTest, which polls the log for
        // completion.
        purger.purge();
        System.out.println("VAST video purge requested");
    }
}
