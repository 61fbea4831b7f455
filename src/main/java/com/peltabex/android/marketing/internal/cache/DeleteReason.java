/*
 * Three deletion causes, each with an explicit id from 1 to 3 that does not depend on declaration
 * order.
 */
package com.peltabex.android.marketing.internal.cache;

/**
 * Why the cache deleted an asset; the id is what CacheManager.Listener.onFileDeleted is told.
 */
public enum DeleteReason {
    Expired(1), Consumed(2), DiskPressure(3);

    public final int id;

    private DeleteReason(int id) {
        this.id = id;
    }
}
