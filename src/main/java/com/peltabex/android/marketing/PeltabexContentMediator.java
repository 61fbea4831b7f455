/*
 * Abstract contract that one implementation fills for each kind of content. It names its content
 * provider, turns JSON data into a model of type T, builds a view, shows and hides content within
 * a billboard fragment, and starts management after attach. The two builders receive an action
 * context whose bus they may post content events on.
 */
package com.peltabex.android.marketing;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;

/**
 * Builds, shows, hides and manages one kind of marketing content, whose model is T.
 */
public abstract class PeltabexContentMediator<T> {
    public abstract String getContentProvider();

    public abstract T buildContentModel(MarketingContent<T> content, MarketingContentActions.MarketingContentActionContext actionContext, JsonObject data);

    public abstract View buildContentView(MarketingContent<T> content, MarketingContentActions.MarketingContentActionContext actionContext);

    public abstract void hideContent(MarketingContent<T> content, FragmentManager fragmentManager, BillboardFragment fragment);

    public abstract void displayContent(MarketingContent<T> content, FragmentManager fragmentManager, BillboardFragment fragment);

    /**
     * appContext lets an implementation start a service, as NoViewContentMediator does in
     * ContentModuleTest.
     */
    public abstract void startManagement(PeltabexBillboard.AttachParameters attachParameters, MarketingContent<T> content, Context appContext);
}
