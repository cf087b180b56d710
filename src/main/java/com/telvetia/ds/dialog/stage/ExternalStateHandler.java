/*
 * Runs before the main dialog flow to reset the session in the idle state and to apply an external
 * scenario sent with the request. shouldSkip handles the view-command path first, then skips on
 * dialog timeout or an explicitly invalid natural wakeup. execute looks up the request's extras in
 * DialogRequestCache by reqId. An externalSignal extra takes precedence over externalState, and
 * either can rewrite the context's device domain, scenario state and multi-interaction TTS.
 * Accompanying parameters are then copied into the context, and context keys are refreshed only
 * when an external state was applied.
 */
package com.telvetia.ds.dialog.stage;

import com.google.common.reflect.TypeToken;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.domains.navi.Poi;
import com.telvetia.ds.common.entity.status.ScenarioState;
import com.telvetia.ds.common.entity.status.StreamAsrMode;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.entity.ExternalScenario;
import com.telvetia.ds.dialog.entity.ExternalSignal;
import com.telvetia.ds.dialog.entity.RequestContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@HandlerKind(kind = FlowKind.PRE)
public class ExternalStateHandler extends AbstractFlowHandler {
    /**
     * States for which an external state may switch the domain to navi, provided the device is
     * idle in State.INIT or already in one of these states.
     */
    private static final List<String> naviStates = new ArrayList<String>() {{
        add("State.NAVI_POI_OPTIONS");
        add("State.NAVI_POI_ONE_OPTION");
        add("State.NAVI_ADD_VIA_POI_ONE_OPTION");
        add("State.NAVI_ADD_VIA_POI_OPTIONS");
        add("State.NAVI_FAVORITE_POI_OPTIONS");
        add("State.NAVI_FAVORITE_POI_ONE_OPTION");
        add("State.NAVI_DEL_VIA_POI_OPTIONS");
        add("State.NAVI_ROUTE_OPTIONS");
    }};

    @Override
    public boolean shouldSkip(ContextStore context) {
        // The view-command path always returns from here, so the timeout and wakeup checks below
        // never run for it.
        if (isUsingViewCommandPath(context)) {
            String scenarioState = context.getContextAs("deviceScenarioState", String.class);
            // In the idle state the stage is skipped: a fresh session id is issued and the delayed
            // judgement is turned off.
            if ("State.INIT".equals(scenarioState)) {
                final String newSessionId = UUID.randomUUID().toString();
                logger.info("new sessionId {} for UseViewCommandPath", newSessionId);
                context.put("needDelayJudgeUseViewCommandPath", false);
                context.putContext("sessionId", newSessionId);
                logger.info("skip by UseViewCommandPath");
                return true;
            }
            if (ScenarioState.isEncloseMultiInteraction(scenarioState)) {
                logger.info("not support ViewCommand in EnCloseMultiInteraction");
                // Removing the flag makes the request continue as one without a view command.
                context.remove("useViewCommandPath");

                return false;
            }
            logger.info("delay process UseViewCommandPath when in multiInteraction.");
            // In other multi-interaction states the handler still runs, and the flag records that
            // the view-command decision is deferred.
            context.put("needDelayJudgeUseViewCommandPath", true);
            return false;
        }
        if (isDialogTimeout(context)) {
            logger.info("skip by dialogTimeout");
            return true;
        }

        // Only an explicit false skips; a missing value lets the handler run.
        if (Boolean.FALSE.equals(context.getAs("isValidNatureWakeup", Boolean.class))) {
            logger.info("skip by IS_INVALID_NATURE_WAKEUP");
            return true;
        }
        return false;
    }

    @Override
    public void execute(ContextStore context) {
        String reqId = context.getAs("reqId", String.class);
        String scenarioState = context.getContextAs("deviceScenarioState", String.class);
        String domain = context.getContextAs("deviceDomain", String.class);
        boolean useStreamAsr = Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class));
        // An idle device outside the llm domain starts a new session, with the domain reset to
        // Domain.INIT and pending TTS cleared.
        if ("State.INIT".equals(scenarioState) && !"llm".equals(domain)) {
            // With stream ASR on, only the request in STREAM_ASR_START mode resets, so the other
            // stream requests keep the current session id.
            if (useStreamAsr && StreamAsrMode.STREAM_ASR_START != context.getAs("streamAsrMode", Integer.class)) {
                //ignore
            } else {
                context.removeContext("multiInteractionTts");
                context.putContext("deviceDomain", "Domain.INIT");
                final String newSessionId = UUID.randomUUID().toString();
                logger.info("new sessionId {}", newSessionId);
                context.putContext("sessionId", newSessionId);
            }
        }

        // Read after the possible reset, so the old domain may already be Domain.INIT.
        String oldDeviceDomain = context.getContextAs("deviceDomain", String.class);
        String oldDeviceState = context.getContextAs("deviceScenarioState", String.class);
        boolean updateExternal = false;

        Map<String, Object> params = null;
        boolean isThirdParty = false;
        RequestContext dialogRequestParam = DialogRequestCache.getInstance().getDialogRequestParam(reqId);
        // externalState is looked at only when the request has no externalSignal key.
        if (dialogRequestParam.hasExtra("externalSignal")) {
            Object o = dialogRequestParam.getRawExtra("externalSignal");
            if (o == null) {
                return;
            }
            // The JSON round trip converts the raw extra into an ExternalSignal.
            ExternalSignal externalSignal = GsonUtils.fromJson(GsonUtils.toJson(o), ExternalSignal.class);
            if (externalSignal != null && StringUtils.isNotBlank(externalSignal.state)) {
                // A signal not marked third party ends the handler at once, so no parameters are
                // copied and context keys are not refreshed.
                if (!externalSignal.isThirdParty) {
                    return;
                }
                context.put("isExternalInquiry", true);
                context.putContext("deviceDomain", "dc");
                updateExternal = true;
                isThirdParty = externalSignal.isThirdParty;
                params = externalSignal.paramMap;
                String newDeviceDomain = context.getContextAs("deviceDomain", String.class);
                //修改外部信号的domian，state
                logger.info("externalSignal domain {}, state {} changed to new domain {}, new state {}",
                        oldDeviceDomain, oldDeviceState, newDeviceDomain, externalSignal.state);
                context.putContext("deviceScenarioState", externalSignal.state);
                context.putContext("multiInteractionTts", externalSignal.tts);
                if (StringUtils.isBlank(externalSignal.tts)) {
                    logger.warn("externalSignal tts is empty");
                }
            }
        } else if (dialogRequestParam.hasExtra("externalState")) {
            Object o = dialogRequestParam.getRawExtra("externalState");
            if (o == null) {
                return;
            }
            ExternalScenario externalScenario = GsonUtils.fromJson(GsonUtils.toJson(o), ExternalScenario.class);
            if (externalScenario != null && StringUtils.isNotBlank(externalScenario.state)) {
                String deviceId = context.getContextAs("deviceId", String.class);
                // A navi state reached from idle or from another navi state moves the domain to
                // navi whatever the third-party flag says; any other state must be third party, or
                // the handler returns.
                if (naviStates.contains(externalScenario.state) &&
                        ("State.INIT".equals(oldDeviceState) || naviStates.contains(oldDeviceState))) {
                    context.putContext("deviceDomain", "navi");
                } else {
                    if (!externalScenario.isThirdParty) {
                        return;
                    }
                    context.put("isExternalInquiry", true);
                    context.putContext("deviceDomain", "dc");
                }
                updateExternal = true;
                isThirdParty = externalScenario.isThirdParty;
                params = externalScenario.paramMap;
                String newDeviceDomain = context.getContextAs("deviceDomain", String.class);
                logger.info("externalState domain {}, state {} changed to new domain {}, new state {}",
                        oldDeviceDomain, oldDeviceState, newDeviceDomain, externalScenario.state);
                context.putContext("deviceScenarioState", externalScenario.state);
                context.putContext("multiInteractionTts", externalScenario.tts);
                if (StringUtils.isBlank(externalScenario.tts)) {
                    logger.warn("externalState tts is empty");
                }
            }
        }
        // params stays null unless an external state was applied.
        if (!CollectionUtils.isEmpty(params)) {
            // Third-party parameters are stored as one map under thirdParams and force the domain
            // to dc, even when the externalState branch had chosen navi.
            if (isThirdParty) {
                context.putContext("deviceDomain", "dc");
                context.put("thirdParams", params);
            } else {
                for (Map.Entry<String, Object> objectEntry : params.entrySet()) {
                    // The POI list is rebuilt as ArrayList<Poi> through a Gson TypeToken so
                    // consumers get typed entries; other values are stored as given.
                    if (objectEntry.getKey().equals("ctx-naviPoisList")) {
                        Type type = new TypeToken<ArrayList<Poi>>() {
                        }.getType();
                        List<Poi> item = GsonUtils.fromJson(GsonUtils.toJson(objectEntry.getValue()), type);
                        context.put(objectEntry.getKey(), item);
                    } else {
                        context.put(objectEntry.getKey(), objectEntry.getValue());
                    }
                }
            }
        }
        // Runs only after an external state replaced the domain, state and TTS.
        if (updateExternal) {
            context.refreshContextKeys();
        }
    }
}
