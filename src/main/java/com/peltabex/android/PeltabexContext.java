/*
 * Wraps the app's Context so SDK code passes one object carrying both Android services and a
 * logger.
 */
package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.peltabex.android.logger.PeltabexLogger;

/**
 * The app's Context as Peltabex sees it, with the SDK's logger.
 */
public class PeltabexContext extends ContextWrapper {
    /**
     * Made once per wrapper; getLogger always returns this same instance.
     */
    private final PeltabexLogger mLogger = new PeltabexLogger();

    public PeltabexContext(Context base) {
        super(base);
    }

    public PeltabexLogger getLogger() {
        return mLogger;
    }
}
