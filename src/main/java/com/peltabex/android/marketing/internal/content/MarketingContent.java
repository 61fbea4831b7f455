/*
 * Holds no fields; the instance itself is the Otto event, so subscribers receive the exact object
 * that loaded.
 */
package com.peltabex.android.marketing.internal.content;

import com.squareup.otto.Bus;

/**
 * One piece of marketing content, whose model is T.
 */
public class MarketingContent<T> {
    /**
     * Announces on the bus that this content has loaded: subscribers to MarketingContent hear it.
     */
    public void markLoaded(Bus bus) {
        bus.post(this);
    }
}
