/*
 * Runs billboard management as a started, unbindable service whose content comes through a static
 * field, not the Intent.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.peltabex.android.marketing.internal.content.MarketingContent;

/**
 * Manages billboard content once it is attached; declared in the manifest.
 */
public class BillboardManagementService extends Service {
    /**
     * The content that the service is to manage.
     */
    static MarketingContent<?> sContent;

    /**
     * Sets the field before startService so it is ready when the service runs; a later call
     * replaces it.
     */
    public static void start(MarketingContent<?> content, Context context) {
        sContent = content;
        context.startService(new Intent(context, BillboardManagementService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
