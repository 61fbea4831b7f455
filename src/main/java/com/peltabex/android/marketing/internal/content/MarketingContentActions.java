/*
 * Holder for action types; the only one defined is the context that gives mediators the shared
 * bus.
 */
package com.peltabex.android.marketing.internal.content;

import com.squareup.otto.Bus;

/**
 * The actions that marketing content takes.
 */
public class MarketingContentActions {
    /**
     * What a mediator needs to act on content: the bus that content events go on.
     */
    public static class MarketingContentActionContext {
        /**
         * Public and final; mediators read it directly.
         */
        public final Bus mBus;

        public MarketingContentActionContext(Bus bus) {
            mBus = bus;
        }
    }
}
