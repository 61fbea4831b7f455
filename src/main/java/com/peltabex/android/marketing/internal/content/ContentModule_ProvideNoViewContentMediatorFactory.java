/*
 * Supplies NoViewContentMediator through dependency injection by calling the module's
 * provideNoViewContentMediator on every get(), with no caching here.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideNoViewContentMediatorFactory
    implements Factory<NoViewContentMediator> {
  private final ContentModule module;

  public ContentModule_ProvideNoViewContentMediatorFactory(ContentModule module) {
    // This check runs only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public NoViewContentMediator get() {
    // A null result is rejected with NullPointerException; the static proxy below skips this
    // check.
    return Preconditions.checkNotNull(
        module.provideNoViewContentMediator(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NoViewContentMediator> create(ContentModule module) {
    return new ContentModule_ProvideNoViewContentMediatorFactory(module);
  }

  /** Proxies {@link ContentModule#provideNoViewContentMediator()}. */
  public static NoViewContentMediator proxyProvideNoViewContentMediator(ContentModule instance) {
    return instance.provideNoViewContentMediator();
  }
}
