package com.peltabex.android.marketing.internal.content;

import b.a.b_2;
import b.a.d;

public final class ContentModule_ProvideNoViewContentMediatorFactory
    implements b_2<NoViewContentMediator> {
  private final ContentModule module;

  /**
   * The assert only runs when assertions are enabled, so a null module fails later, in get().
   */
  public ContentModule_ProvideNoViewContentMediatorFactory(ContentModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public NoViewContentMediator get() {
    // The module is called on every get(); whether the same mediator comes back is up to the
    // module.
    return d.a(
        module.provideNoViewContentMediator(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static b_2<NoViewContentMediator> create(ContentModule module) {
    return new ContentModule_ProvideNoViewContentMediatorFactory(module);
  }

  /** Proxies {@link ContentModule#provideNoViewContentMediator()}. */
  public static NoViewContentMediator proxyProvideNoViewContentMediator(ContentModule instance) {
    return instance.provideNoViewContentMediator();
  }
}
