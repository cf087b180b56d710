/*
 * Shared singleton implementation of ContextSyncer used by the dialog context manager. Turning a
 * context into text is left to the context's own toJson or serialize. The awake and sleep hooks do
 * nothing. The two cooperate methods parse incoming keeping text: one merges it into an existing
 * location context, the other loads it into a ContextStore.
 */
package com.telvetia.ds.dialog.state.impl;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.dialog.entity.DialogContext;
import com.telvetia.ds.dialog.state.ContextSyncer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextSyncHelper implements ContextSyncer {
    private static final Logger logger = LoggerFactory.getLogger(ContextSyncHelper.class);

    private static final ContextSyncHelper INSTANCE = new ContextSyncHelper();

    private ContextSyncHelper() {
    }

    public static ContextSyncer getInstance() {
        return INSTANCE;
    }

    @Override
    public String getLocationContextText(DialogContext dialogContext) {
        return dialogContext.toJson();
    }

    @Override
    public String getDialogContextText(ContextStore dialogContext) {
        return dialogContext.serialize();
    }

    @Override
    public void onLocationAwake(DialogContext dialogContext, String contextKeeping) {

    }

    @Override
    public void onLocationSleep(DialogContext dialogContext, String contextKeeping) {

    }

    @Override
    public void syncLocationFromCooperate(DialogContext dialogContext, String contextKeeping) {
        // Null or blank keeping text leaves the context unchanged, which is why mergeContext can
        // pass null through onCooperateContext.
        if (StringUtils.isBlank(contextKeeping)) {
            return;
        }

        DialogContext dlgCtxFromRemote = new DialogContext();
        dlgCtxFromRemote.fromJson(contextKeeping);

        dialogContext.mergeFrom(dlgCtxFromRemote);
    }

    @Override
    public void syncContextFromCooperate(ContextStore dialogContext, String contextKeeping) {

        // Only null is rejected here, unlike the location variant; an empty or blank string still
        // reaches loadJson.
        if (contextKeeping == null) {
            logger.error("maybe somewhere error. contextInfo must not be null in "
                    + "cooperate mode ");
            return;
        }
        logger.info("syncContextFromCooperate contextInfo {}", contextKeeping);
        dialogContext.loadJson(contextKeeping);
    }

}
