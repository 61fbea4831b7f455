/*
 * Supplies VastVideoPurger instances to Dagger by calling ContentModule.provideVastVideoPurger
 * with a PeltabexContext taken from the injected provider, while proxyProvideVastVideoPurger calls
 * that module method directly, with no provider and no null check.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.vast.VastVideoPurger;

import javax.inject.Provider;

public final class ContentModule_ProvideVastVideoPurgerFactory
  implements Factory<VastVideoPurger>
{
  private final ContentModule module;
  private final Provider<PeltabexContext> peltabexProvider;
  
  public ContentModule_ProvideVastVideoPurgerFactory(ContentModule module, Provider<PeltabexContext> peltabexProvider)
  {
    // These asserts run only when assertions are enabled; otherwise a null module or provider is
    // stored as is.
    assert module != null;
    this.module = module;
    assert peltabexProvider != null;
    this.peltabexProvider = peltabexProvider;
  }
  
  public static Factory<VastVideoPurger> create(ContentModule module, Provider<PeltabexContext> peltabexProvider)
  {
    return new ContentModule_ProvideVastVideoPurgerFactory(module, peltabexProvider);
  }
  
  public static VastVideoPurger proxyProvideVastVideoPurger(ContentModule instance, PeltabexContext peltabex)
  {
    return instance.provideVastVideoPurger(peltabex);
  }
  
  @Override
  public VastVideoPurger get()
  {
    // Each call asks the provider and module afresh, so nothing is cached here; a null result
    // throws with this message.
    return Preconditions.checkNotNull(this.module.provideVastVideoPurger(this.peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
