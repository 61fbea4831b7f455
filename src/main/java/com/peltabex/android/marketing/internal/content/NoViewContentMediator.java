/*
 * Content mediator for the "no_view" provider, used for content that has nothing to show. Its
 * model is empty, building the view only marks the content loaded and yields null, hide and
 * display do nothing, and management is handed to BillboardManagementService.
 */
package com.peltabex.android.marketing.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

public class NoViewContentMediator extends PeltabexContentMediator<NoViewContentMediator.Model> {
    public static final String CONTENT_PROVIDER = "no_view";

    NoViewContentMediator() {
    }

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    public Model buildContentModel(MarketingContent<Model> content, MarketingContentActions.MarketingContentActionContext actionContext, JsonObject data) {
        // The JSON data is ignored, and each call returns a new empty Model.
        return new Model();
    }

    @Override
    public View buildContentView(MarketingContent<Model> content, MarketingContentActions.MarketingContentActionContext actionContext) {
        // Loading is reported through actionContext.mBus here, as no view is built that could
        // load.
        content.markLoaded(actionContext.mBus);
        return null;
    }

    @Override
    public void hideContent(MarketingContent<Model> content, FragmentManager fragmentManager, BillboardFragment fragment) {
    }

    @Override
    public void displayContent(MarketingContent<Model> content, FragmentManager fragmentManager, BillboardFragment fragment) {
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters attachParameters, MarketingContent<Model> content, Context appContext) {
        BillboardManagementService.start(content, appContext);
    }

    /**
     * Has no fields; it only fills the mediator's type parameter.
     */
    static class Model {
    }
}
