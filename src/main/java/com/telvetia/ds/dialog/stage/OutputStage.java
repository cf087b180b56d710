package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.entity.DialogContext;
import com.telvetia.ds.dialog.state.ContextSyncer;
import com.telvetia.ds.dialog.state.impl.ContextSyncHelper;
import com.telvetia.ds.protocol.entity.DsResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@HandlerKind(getKind = FlowKind.OUTPUT)
public class OutputStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore dcc) {
        if (Boolean.TRUE.equals(dcc.getAs("isExitDialogAgentNOtFound", Boolean.class))) {
            return false;
        }

        if (Boolean.TRUE.equals(dcc.getAs("isAgentFound", Boolean.class))) {
            if (!Boolean.TRUE.equals(dcc.getAs("isAgentAsyncProcess", Boolean.class))) {
                logger.info("AGENT_ASYNC_PROCESS, so skip.");
                return true;
            }
        }

        if (Boolean.TRUE.equals(dcc.getAs("alreadyUseOutputPath", Boolean.class))) {
            logger.info("already ALREADY_USE_OUTPUT_PATH, so skip.");
            return true;
        }

        dcc.put("alreadyUseOutputPath", true);
        return false;
    }

    @Override
    public void execute2(ContextStore dcc) {
        boolean isOnline = isOnline(dcc);
        boolean isFullDuplex = isFullduplex(dcc);
        boolean isOnlyUserAwaken = isUserAwakenWithoutQuery(dcc);
        boolean isUserAwaken = isUserAwaken(dcc);
        boolean isExitDialogManual = isExitDialogByUser(dcc);
        boolean isNatureWakeup = isNatureWakeup(dcc);
        boolean isValidNatureWakeup = isValidNatureWakeup(dcc);

        logger.info("isOnline {}, isOnlyUserAwaken {}, isUserAwaken {}, isExitDialogManual {}",
                isOnline, isOnlyUserAwaken, isUserAwaken, isExitDialogManual);

        clearNluState(dcc);

        String reqId = dcc.getAs("reqId", String.class);
        DsResult result = new DsResult();
        result.source = isOnline ? 0 : 1;
        result.query = dcc.getAs("query", String.class);
        result.dontWaitCb = Boolean.TRUE.equals(dcc.getAs("isDontWaitCallback", Boolean.class));
        ContextSyncer contextSyncer = ContextSyncHelper.getInstance();

        List<String> externalAgentList = dcc.getAs("externalAgentList", ArrayList.class);
        if (CollectionUtils.isEmpty(externalAgentList)) {
            result.useOffline = false;
            Integer streamMode = dcc.getAs("streamMode", Integer.class);
            result.streamMode = streamMode == null ? -1 : streamMode;
            String state = dcc.getContextAs("deviceScenarioState", String.class);
            if (isNatureWakeup && !isValidNatureWakeup) {
                logger.info("output path 4");

                String oldAwakenLocation = dcc.getContextAs("awakenLocation", String.class);
                String natureWakeupLocation = dcc.getAs("awakenLocationWhenNatureWakeup", String.class);
                if (StringUtils.isNotBlank(natureWakeupLocation)) {
                    if (isFullDuplex) {
                        Integer delayListeningStatus = dcc.getContextAs("delayListeningStatus", Integer.class);
                        if (-1 == delayListeningStatus) {
                            result.continueListen = false;
                        } else {
                            result.continueListen = true;
                        }
                    } else {
                        result.continueListen = !"State.INIT".equals(state);
                    }
                } else {
                    logger.warn("maybe somewhere error !. no natureWakeupLocation");
                    result.continueListen = false;
                }

                logger.info("invalid-nature-wakeup, oldAwakenLocation {}, natureWakeupLocation {}, continueListen {}", oldAwakenLocation,
                        natureWakeupLocation, result.continueListen);

                result.inSession = !"State.INIT".equals(state);
                result.hint = 7;
            } else if (isOnlyUserAwaken) {
                logger.info("output path 1");
                result.continueListen = true;
                result.inSession = false;
                result.hint = 0;
                dcc.putContext("deviceDomain", "Domain.INIT");
                dcc.putContext("deviceScenarioState", "State.INIT");
                dcc.putContext("delayListeningStatus", isFullDuplex ? 0 : -1);
            } else if (isExitDialogManual) {
                logger.info("output path 2");
                result.continueListen = false;
                result.inSession = false;
                dcc.putContext("deviceDomain", "Domain.INIT");
                dcc.putContext("delayListeningStatus", -1);
                dcc.put("isExitDialogManualFinal", true);
            } else {
                logger.info("output path 3");
                if (Boolean.TRUE.equals(dcc.getAs("needStopContinueListen", Boolean.class))) {
                    logger.info("force to stop continueListen by some agents.");
                    result.continueListen = false;
                } else if (Boolean.TRUE.equals(dcc.getAs("exitDialogByExitAgent", Boolean.class))) {
                    logger.info("need to stop continueListen by exitDialog.");
                    result.continueListen = false;
                } else if (Boolean.TRUE.equals(dcc.getAs("isValidNatureWakeupAgent", Boolean.class))) {
                    logger.info("valid-nature wakeup.");
                    result.continueListen = true;
                } else if (isFullDuplex) {
                    result.continueListen = true;
                    if (Boolean.TRUE.equals(dcc.getAs("noWakeupAgentWhenValidNatureWakeup", Boolean.class))
                            || Boolean.TRUE.equals(dcc.getAs("noWakeupAgentWhenNoWakeupTime", Boolean.class))) {
                        result.continueListen = false;
                        logger.info("need to set continueListen to false when fullDuplex");
                    }
                } else {
                    if (Boolean.TRUE.equals(dcc.getAs("isInvalidRequestCoop", Boolean.class))) {
                        logger.info("invalid-request-coop");
                        result.continueListen = true;
                    } else if (Boolean.FALSE.equals(dcc.getAs("allAgentFinish", Boolean.class))) {
                        logger.info("all-agent not finish.");
                        result.continueListen = true;
                    } else {
                        result.continueListen = !"State.INIT".equals(state);
                    }
                }

                result.inSession = !"State.INIT".equals(state);
                if (Boolean.TRUE.equals(dcc.getAs("isValidNatureWakeupAgent", Boolean.class))) {
                    result.hint = 9;
                } else if (Boolean.TRUE.equals(dcc.getAs("isInvalidRequestCoop", Boolean.class))) {
                    logger.info("invalid-request coop.");
                    result.hint = 3;
                } else if (dcc.containsAttribute("isQueryIgnore")) {
                    result.hint = 1;
                    if (!isFullDuplex) {
                        result.continueListen = true;
                        logger.info("ignore. need to continueListen when not fullDuplex");
                    }
                } else if (Boolean.TRUE.equals(dcc.getAs("isLLMAsyncReturn", Boolean.class))) {
                    result.hint = 4;
                } else if (Boolean.TRUE.equals(dcc.getAs("isLLMSyncReturn", Boolean.class))) {
                    result.hint = 5;
                } else if (Boolean.TRUE.equals(dcc.getAs("isLLMDrawingInBG", Boolean.class))) {
                    logger.info("llm-drawing-request in background.");
                    result.hint = 6;
                }

                if (isFullDuplex) {
                    if (Boolean.TRUE.equals(dcc.getAs("needStopContinueListen", Boolean.class))
                            || Boolean.TRUE.equals(dcc.getAs("exitDialogByExitAgent", Boolean.class))) {
                        dcc.putContext("delayListeningStatus", -1);
                    } else if ("State.INIT".equals(state)) {
                        // back in the initial state: delay listening and reset the domain
                        if ((2 == result.streamMode || -1 == result.streamMode)
                                && result.hint != 1
                                && result.hint != 3
                                && result.hint != 6) {
                            dcc.putContext("delayListeningStatus", 1);
                            dcc.putContext("deviceDomain", "Domain.INIT");
                        } else {
                            if (Boolean.TRUE.equals(dcc.getAs("needCoopCrossDomain", Boolean.class))
                                    || Boolean.TRUE.equals(dcc.getAs("needCrossDomain", Boolean.class))) {
                                dcc.putContext("delayListeningStatus", 1);
                                dcc.putContext("deviceDomain", "Domain.INIT");
                            }
                        }
                    } else {
                        // still inside a scenario
                        dcc.putContext("delayListeningStatus", 0);
                    }
                } else {
                    dcc.putContext("delayListeningStatus", -1);
                }
            }

            logger.info("final scenarioState {}, delay listening status {}", state, dcc.getContextAs("delayListeningStatus", Integer.class));

            if (Boolean.TRUE.equals(dcc.getAs("isCooperate", Boolean.class))) {
                dcc.put("reqId", reqId.replace("coop-", ""));
            }

            // record prev req id before removeContext
            dcc.putContext("prevReqId", dcc.getAs("reqId", String.class));

            if ("State.INIT".equals(state)) {
                clearTransientState(dcc);
            }

            dcc.putContext("hintIsValidNatureWakeup", isValidNatureWakeup);
            dcc.putContext("hintIsExitDialogManual", isExitDialogManual);
            result.contextInfo = contextSyncer.getLocationContextText(new DialogContext(dcc));
            logger.info("final device domain {}", dcc.getContextAs("deviceDomain", String.class));

            logger.info("output contextInfo {}", result.contextInfo);

            result.phase = dcc.getContextAs("delayListeningStatus", Integer.class);
            if (isExitDialogManual || Boolean.TRUE.equals(dcc.getAs("exitDialogByExitAgent", Boolean.class))) {
                result.hint = 2;
            }
            logger.info("hint {}, phase {}, continueListen {}, inSession {}", result.hint, result.phase, result.continueListen, result.inSession);
        } else {
            logger.info("enter cooperate mode ...agents {}", externalAgentList);
            result.inCooperate = true;
            result.streamMode = dcc.getAs("streamMode", Integer.class);
            if (externalAgentList.size() == 1 && externalAgentList.contains("ignore")) {
                result.hint = 1;
            }
            logger.info("copDsResult {}", GsonUtils.toJson(result));
            result.contextInfo = contextSyncer.getDialogContextText(dcc);
            logger.info("cooperate contextInfo {}", result.contextInfo);
        }

        dcc.put("dsResult", result);
        String deviceId = dcc.getContextAs("deviceId", String.class);
        String pointId = dcc.getContextAs("soundLocation", String.class);
        logger.info("output for deviceId {}, soundLocation {}", deviceId, pointId);
    }

    private void clearNluState(ContextStore dcc) {
        dcc.remove("domainNluInfoMap");
        dcc.remove("isMultiIntent");
        dcc.remove("isMultiDomain");

        dcc.remove("nluDomain");
        dcc.remove("nluResult");

        dcc.remove("nluIntent");

        dcc.remove("domainScenarioMatchInfo");
        dcc.remove("domainScenarioMatchInfo");
        dcc.remove("scenarioChainIdMap");

        dcc.remove("nluMultiIntent");
        dcc.remove("domainNluIntentMap");

        dcc.remove("needLLMDirect");

        dcc.remove("allStreamAsrResults");
        dcc.remove("curStreamAsrResults");
    }

    private void clearTransientState(ContextStore dcc) {
        dcc.removeContext("notUnderstandCount");
        dcc.removeContext("dialogTimeoutCount");
        dcc.removeContext("multiInteractionTts");
        dcc.removeContext("callContactList");
        dcc.removeContext("callPhoneNumberList");
        dcc.removeContext("callSinglePhoneNumber");
        dcc.removeContext("callSingleContact");
        dcc.removeContext("callOpDialOrQuery");
        dcc.removeContext("onlineVideosList");
        dcc.removeContext("naviPoisList");
        dcc.removeContext("naviRouteNames");
    }

}
