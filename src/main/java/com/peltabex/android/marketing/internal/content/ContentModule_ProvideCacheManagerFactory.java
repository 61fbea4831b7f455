/*
 * Supplies CacheManager instances for dependency injection. Each get() reads a PeltabexContext
 * from the provider and passes it to the module's provideCacheManager; nothing is cached here, so
 * repeated calls reach the module again. create builds the factory, and the static proxy calls the
 * module method directly.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import javax.inject.Provider;

/**
 * Factory for the CacheManager that ContentModule provides, built from a provider of the Peltabex
 * context.
 */
public final class ContentModule_ProvideCacheManagerFactory implements Factory<CacheManager> {
  private final ContentModule module;
  private final Provider<PeltabexContext> peltabexProvider;

  public ContentModule_ProvideCacheManagerFactory(
      ContentModule module, Provider<PeltabexContext> peltabexProvider) {
    // These checks run only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert peltabexProvider != null;
    this.peltabexProvider = peltabexProvider;
  }

  @Override
  public CacheManager get() {
    // A null result throws NullPointerException with this message instead of being returned.
    return Preconditions.checkNotNull(
        module.provideCacheManager(peltabexProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CacheManager> create(
      ContentModule module, Provider<PeltabexContext> peltabexProvider) {
    return new ContentModule_ProvideCacheManagerFactory(module, peltabexProvider);
  }

  /** Proxies {@link ContentModule#provideCacheManager(PeltabexContext)}. */
  public static CacheManager proxyProvideCacheManager(
      ContentModule instance, PeltabexContext peltabex) {
    return instance.provideCacheManager(peltabex);
  }
}
