/*
 * Base for dialog flow stages: it derives each handler's FlowKind from its @HandlerKind annotation
 * and gives subclasses predicates over a ContextStore to call from execute. Most predicates read a
 * flag with getAs and compare it against Boolean.TRUE, so a missing or null key counts as false.
 * isOnline, isDomainInit and isScenarioStateInit read the separate getContextAs side instead.
 * handleValidNatureWakeup writes keys that several predicates read, so calling it first changes
 * their answers. The two notify methods look up the request's DialogCallback by the context's
 * reqId and do nothing when none is registered.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.cache.DialogCallbackCache;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.status.DelayListeningStatus;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.DialogCallback;
import com.telvetia.ds.nlu.request.NluInfoParser;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFlowHandler implements FlowHandler {

    /**
     * Named after the runtime subclass's simple name, so each stage logs under its own name rather
     * than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    protected FlowKind flowKind;

    public AbstractFlowHandler() {
        // getClass() returns the concrete subclass, so the annotation is read from it; a subclass
        // without @HandlerKind gets FlowKind.UNKNOWN.
        HandlerKind annotation = this.getClass().getAnnotation(HandlerKind.class);
        flowKind = annotation == null ? FlowKind.UNKNOWN : annotation.kind();
    }

    @Override
    public FlowKind getFlowKind() {
        return this.flowKind;
    }

    /**
     * By default a stage is never skipped. FlowChain.process asks this before execute, so a
     * subclass overrides it to bypass its stage for a given request.
     */
    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        return false;
    }


    @Override
    public abstract void execute(ContextStore contextStore) throws Exception;

    protected boolean isOnline(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getContextAs("isOnline", Boolean.class));
    }

    /**
     * True only when the awaken flag is TRUE and the query is null, empty or whitespace-only.
     */
    protected boolean isUserAwakenWithoutQuery(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isUserAwaken", Boolean.class))
                && StringUtils.isBlank(contextStore.getAs("query", String.class));
    }

    protected boolean isUserAwaken(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isUserAwaken", Boolean.class));
    }

    protected boolean isExitMultiInteractionByUser(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("exitMultiInteractionByUser", Boolean.class));
    }

    protected boolean isExitMultiInteractionInDomainCross(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("exitMultiInteractionInDomainCross", Boolean.class));
    }

    /**
     * Also true when the continue-listen timeout flag is set, so that timeout is handled as if the
     * user ended the dialog.
     */
    protected boolean isExitDialogByUser(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("exitDialogByUser", Boolean.class))
                || isContinueListenTimeout(contextStore);
    }

    protected boolean isContinueListenTimeout(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isContinueListenTimeout", Boolean.class));
    }

    protected boolean isDialogTimeout(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isDialogTimeout", Boolean.class));
    }

    protected boolean isFullduplex(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isFullduplex", Boolean.class));
    }

    protected boolean isDelayListeningFullduplex(ContextStore contextStore) {
        return NluInfoParser.isFullduplexDelayed(contextStore);
    }

    /**
     * Compares against the same literal that handleValidNatureWakeup writes, as does
     * isScenarioStateInit with its literal; the writer and the readers must change together.
     */
    protected boolean isDomainInit(ContextStore contextStore) {
        return "Domain.INIT".equals(contextStore.getContextAs("deviceDomain", String.class));
    }

    protected boolean isScenarioStateInit(ContextStore contextStore) {
        return "State.INIT".equals(contextStore.getContextAs("deviceScenarioState", String.class));
    }

    protected boolean isMultiIntent(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isMultiIntent", Boolean.class));
    }

    protected boolean isMultiDomain(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isMultiDomain", Boolean.class));
    }

    /**
     * Needs a non-empty wholeNluResults list plus either TTS-source flag. For example,
     * isTTSFromPreAgent TRUE with an empty or absent list still yields false.
     */
    protected boolean isTtsFromNlu(ContextStore contextStore) {
        return CollectionUtils.isNotEmpty(contextStore.getAs("wholeNluResults", ArrayList.class))
                && (Boolean.TRUE.equals(contextStore.getAs("isTTSFromNluEx", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("isTTSFromPreAgent", Boolean.class)));
    }

    /**
     * One TRUE flag among the seven refusal flags is enough; absent flags count as false.
     */
    protected boolean isQueryRefused(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("nluTaskNoIntent", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("nluNoClassLabel", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("queryRefuseInDelayListening", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("queryRefuseInParallel", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("queryRefuseInMultiInteraction", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("queryRefuseNeedToDoudi", Boolean.class))
                || Boolean.TRUE.equals(contextStore.getAs("queryRefuseAfterWakeup", Boolean.class));
    }

    protected boolean isQueryBlank(ContextStore contextStore) {
        return StringUtils.isBlank(contextStore.getAs("query", String.class));
    }

    protected boolean isUsingViewCommandPath(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("useViewCommandPath", Boolean.class));
    }

    protected boolean isNatureWakeup(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isNatureWakeup", Boolean.class));
    }

    protected boolean isValidNatureWakeup(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isValidNatureWakeup", Boolean.class));
    }

    protected boolean isNoWakeupTime(ContextStore contextStore) {
        return Boolean.TRUE.equals(contextStore.getAs("isNoWakeupTime", Boolean.class));
    }

    /**
     * Asks DialogRequestCache whether the reqId stored in this context is marked to stop.
     */
    protected boolean isRequestStopped(ContextStore contextStore) {
        String reqId = contextStore.getAs("reqId", String.class);
        return DialogRequestCache.getInstance().isNeedStopReqId(reqId);
    }

    /**
     * Acts only when both nature-wakeup flags are TRUE and a wakeup location is present. It then
     * marks the user as awake and resets the device domain, scenario state and delay-listening
     * status, so isUserAwaken, isDomainInit and isScenarioStateInit all return true afterwards. A
     * blank location leaves the context untouched and only logs a warning.
     */
    protected void handleValidNatureWakeup(ContextStore contextStore) {
        boolean isNatureWakeup = isNatureWakeup(contextStore);
        boolean isValidNatureWakeup = isValidNatureWakeup(contextStore);
        if (isNatureWakeup && isValidNatureWakeup) {
            logger.info("valid-nature-wakeup.");
            String natureWakeupLocation = contextStore.getAs("awakenLocationWhenNatureWakeup", String.class);
            if (StringUtils.isNotBlank(natureWakeupLocation)) {
                // Written with put, not putContext, because isUserAwaken reads it back through
                // getAs.
                contextStore.put("isUserAwaken", true);
                contextStore.putContext("awakenLocation", natureWakeupLocation);
                contextStore.putContext("deviceDomain", "Domain.INIT");
                contextStore.putContext("deviceScenarioState", "State.INIT");
                contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
                logger.info("update context for soundLocation {} when valid nature wakeup", natureWakeupLocation);
            } else {
                logger.warn("maybe somewhere error !. no natureWakeupLocation");
            }
        }
    }

    protected void notifyDialogResponse(ContextStore contextStore, DsResponse dsResponse){
        String reqId = contextStore.getAs("reqId", String.class);
        // A missing isFromAsr flag is passed to the callback as false.
        boolean isFromAsr = Boolean.TRUE.equals(contextStore.getAs("isFromAsr", Boolean.class));
        DialogCallback callback = DialogCallbackCache.getInstance().getCallback(reqId);
        if (callback != null) {
            callback.onResponse(dsResponse, isFromAsr);
        }
    }

    /**
     * Reports a failed cooperate result, with -1, to the request's callback if one is registered.
     */
    protected void abortDialog(ContextStore contextStore){
        String reqId = contextStore.getAs("reqId", String.class);
        DialogCallback callback = DialogCallbackCache.getInstance().getCallback(reqId);
        if (callback != null) {
            callback.onCooperateResult(false, -1);
        }
    }

}
