/*
 * Declares how dialog contexts become text and how they take in context-keeping text, for both
 * per-location DialogContext and whole ContextStore forms, plus wake, sleep and cooperate hooks
 * that receive that text.
 */
package com.telvetia.ds.dialog.state;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.dialog.entity.DialogContext;

public interface ContextSyncer {

    String getLocationContextText(DialogContext dialogContext);

    String getDialogContextText(ContextStore dialogContext);

    void onLocationAwake(DialogContext dialogContext, String contextKeeping);

    void onLocationSleep(DialogContext dialogContext, String contextKeeping);

    void syncLocationFromCooperate(DialogContext dialogContext, String contextKeeping);

    void syncContextFromCooperate(ContextStore dialogContext, String contextKeeping);
}
