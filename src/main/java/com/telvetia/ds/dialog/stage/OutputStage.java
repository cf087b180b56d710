/*
 * Builds the DsResult that ends a dialog turn and stores it under dsResult. The result says
 * whether the device keeps listening, whether it is in a session, which hint code applies and
 * which phase, taken from delayListeningStatus. execute first removes per-turn NLU keys, then
 * takes one of two paths. On the normal path it picks one of four output paths, updates the device
 * domain and listening state, and builds location context text. When external agents are listed,
 * it takes the cooperate path instead. On the normal path, when the scenario state read at the
 * start is State.INIT, counters and call, video and navigation lists are also removed from the
 * context.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.status.DelayListeningStatus;
import com.telvetia.ds.common.entity.status.StreamMode;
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

@HandlerKind(kind = FlowKind.OUTPUT)
public class OutputStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        // Checked first, so this flag forces output even when an agent was found or output was
        // already produced. It also leaves alreadyUseOutputPath unset.
        if (Boolean.TRUE.equals(contextStore.getAs("isExitDialogAgentNOtFound", Boolean.class))) {
            return false;
        }

        // A found agent suppresses output unless isAgentAsyncProcess is TRUE. A null value counts
        // as not TRUE.
        if (Boolean.TRUE.equals(contextStore.getAs("isAgentFound", Boolean.class))) {
            if (!Boolean.TRUE.equals(contextStore.getAs("isAgentAsyncProcess", Boolean.class))) {
                logger.info("AGENT_ASYNC_PROCESS, so skip.");
                return true;
            }
        }

        if (Boolean.TRUE.equals(contextStore.getAs("alreadyUseOutputPath", Boolean.class))) {
            logger.info("already ALREADY_USE_OUTPUT_PATH, so skip.");
            return true;
        }

        // Set while deciding, so any later shouldSkip call on the same store returns true at the
        // check above, unless the first check applies.
        contextStore.put("alreadyUseOutputPath", true);
        return false;
    }

    @Override
    public void execute(ContextStore contextStore) {
        // These flags are captured before clearNluState and the context edits below, so they
        // describe the request as it arrived.
        boolean isOnline = isOnline(contextStore);
        boolean isFullDuplex = isFullduplex(contextStore);
        boolean isOnlyUserAwaken = isUserAwakenWithoutQuery(contextStore);
        boolean isUserAwaken = isUserAwaken(contextStore);
        boolean isExitDialogManual = isExitDialogByUser(contextStore);
        boolean isNatureWakeup = isNatureWakeup(contextStore);
        boolean isValidNatureWakeup = isValidNatureWakeup(contextStore);

        logger.info("isOnline {}, isOnlyUserAwaken {}, isUserAwaken {}, isExitDialogManual {}",
                isOnline, isOnlyUserAwaken, isUserAwaken, isExitDialogManual);

        clearNluState(contextStore);

        String reqId = contextStore.getAs("reqId", String.class);
        DsResult result = new DsResult();
        // source is 0 for online requests and 1 otherwise.
        result.source = isOnline ? 0 : 1;
        result.query = contextStore.getAs("query", String.class);
        result.dontWaitCb = Boolean.TRUE.equals(contextStore.getAs("isDontWaitCallback", Boolean.class));
        ContextSyncer contextSyncer = ContextSyncHelper.getInstance();

        List<String> externalAgentList = contextStore.getAs("externalAgentList", ArrayList.class);
        // An empty external-agent list leads to normal output; a non-empty list leads to the
        // cooperate branch.
        if (CollectionUtils.isEmpty(externalAgentList)) {
            result.useOffline = false;
            Integer streamMode = contextStore.getAs("streamMode", Integer.class);
            // A missing streamMode defaults to NOT_STREAM_MODE here, while the cooperate branch
            // copies the stored value unchanged.
            result.streamMode = streamMode == null ? StreamMode.NOT_STREAM_MODE : streamMode;
            String state = contextStore.getContextAs("deviceScenarioState", String.class);
            // Path 4, an invalid nature wakeup, is tested before the user-awaken and manual-exit
            // paths, so it wins when several of those flags are true.
            if (isNatureWakeup && !isValidNatureWakeup) {
                logger.info("output path 4");

                String oldAwakenLocation = contextStore.getContextAs("awakenLocation", String.class);
                String natureWakeupLocation = contextStore.getAs("awakenLocationWhenNatureWakeup", String.class);
                if (StringUtils.isNotBlank(natureWakeupLocation)) {
                    // In full duplex, listening continues unless delayListeningStatus is
                    // DELAY_LISTENING_UNKNOWN. In half duplex, it continues only while the state
                    // is not State.INIT.
                    if (isFullDuplex) {
                        Integer delayListeningStatus = contextStore.getContextAs("delayListeningStatus", Integer.class);
                        if (DelayListeningStatus.DELAY_LISTENING_UNKNOWN == delayListeningStatus) {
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
                // Hint 7 marks path 4, but it is replaced with 2 further down if the user exited
                // manually.
                result.hint = 7;
            } else if (isOnlyUserAwaken) {
                logger.info("output path 1");
                // Path 1, a wakeup with no query: keep listening, reset the domain and scenario
                // state, and choose the delay status by duplex mode.
                result.continueListen = true;
                result.inSession = false;
                result.hint = 0;
                contextStore.putContext("deviceDomain", "Domain.INIT");
                contextStore.putContext("deviceScenarioState", "State.INIT");
                contextStore.putContext("delayListeningStatus", isFullDuplex ? DelayListeningStatus.DELAY_LISTENING_NOT : DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
            } else if (isExitDialogManual) {
                logger.info("output path 2");
                // Path 2, a manual exit: the domain is reset but deviceScenarioState is left as it
                // was. The hint becomes 2 further down.
                result.continueListen = false;
                result.inSession = false;
                contextStore.putContext("deviceDomain", "Domain.INIT");
                contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
                contextStore.put("isExitDialogManualFinal", true);
            } else {
                logger.info("output path 3");
                // Path 3 chooses continueListen by priority: an agent's stop request first, then
                // an exit by the exit agent, then a valid nature-wakeup agent, then the duplex
                // mode.
                if (Boolean.TRUE.equals(contextStore.getAs("needStopContinueListen", Boolean.class))) {
                    logger.info("force to stop continueListen by some agents.");
                    result.continueListen = false;
                } else if (Boolean.TRUE.equals(contextStore.getAs("exitDialogByExitAgent", Boolean.class))) {
                    logger.info("need to stop continueListen by exitDialog.");
                    result.continueListen = false;
                } else if (Boolean.TRUE.equals(contextStore.getAs("isValidNatureWakeupAgent", Boolean.class))) {
                    logger.info("valid-nature wakeup.");
                    result.continueListen = true;
                } else if (isFullDuplex) {
                    result.continueListen = true;
                    // In full duplex, listening continues unless either noWakeupAgent flag is
                    // TRUE.
                    if (Boolean.TRUE.equals(contextStore.getAs("noWakeupAgentWhenValidNatureWakeup", Boolean.class))
                            || Boolean.TRUE.equals(contextStore.getAs("noWakeupAgentWhenNoWakeupTime", Boolean.class))) {
                        result.continueListen = false;
                        logger.info("need to set continueListen to false when fullDuplex");
                    }
                } else {
                    // In half duplex, an invalid cooperate request or an explicit FALSE for
                    // allAgentFinish keeps listening. A null allAgentFinish falls through to the
                    // state check.
                    if (Boolean.TRUE.equals(contextStore.getAs("isInvalidRequestCoop", Boolean.class))) {
                        logger.info("invalid-request-coop");
                        result.continueListen = true;
                    } else if (Boolean.FALSE.equals(contextStore.getAs("allAgentFinish", Boolean.class))) {
                        logger.info("all-agent not finish.");
                        result.continueListen = true;
                    } else {
                        result.continueListen = !"State.INIT".equals(state);
                    }
                }

                // inSession, and the continueListen fallback above, use the state read before this
                // method changed anything.
                result.inSession = !"State.INIT".equals(state);
                // The first flag that matches, in this order, picks the hint. If none matches,
                // hint is not assigned here. isQueryIgnore counts whenever it is present, whatever
                // its value.
                if (Boolean.TRUE.equals(contextStore.getAs("isValidNatureWakeupAgent", Boolean.class))) {
                    result.hint = 9;
                } else if (Boolean.TRUE.equals(contextStore.getAs("isInvalidRequestCoop", Boolean.class))) {
                    logger.info("invalid-request coop.");
                    result.hint = 3;
                } else if (contextStore.containsAttribute("isQueryIgnore")) {
                    result.hint = 1;
                    // An ignored query in half duplex forces continueListen to true, overriding a
                    // false set above, for example by needStopContinueListen.
                    if (!isFullDuplex) {
                        result.continueListen = true;
                        logger.info("ignore. need to continueListen when not fullDuplex");
                    }
                } else if (Boolean.TRUE.equals(contextStore.getAs("isLLMAsyncReturn", Boolean.class))) {
                    result.hint = 4;
                } else if (Boolean.TRUE.equals(contextStore.getAs("isLLMSyncReturn", Boolean.class))) {
                    result.hint = 5;
                } else if (Boolean.TRUE.equals(contextStore.getAs("isLLMDrawingInBG", Boolean.class))) {
                    logger.info("llm-drawing-request in background.");
                    result.hint = 6;
                }

                // Full duplex updates delayListeningStatus from the same stop flags and from the
                // scenario state. Half duplex always resets it to DELAY_LISTENING_UNKNOWN.
                if (isFullDuplex) {
                    if (Boolean.TRUE.equals(contextStore.getAs("needStopContinueListen", Boolean.class))
                            || Boolean.TRUE.equals(contextStore.getAs("exitDialogByExitAgent", Boolean.class))) {
                        contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
                    } else if ("State.INIT".equals(state)) {
                        // back in the initial state: delay listening and reset the domain
                        if ((StreamMode.STREAM_MODE_END == result.streamMode || StreamMode.NOT_STREAM_MODE == result.streamMode)
                                && result.hint != 1
                                && result.hint != 3
                                && result.hint != 6) {
                            // For example, a finished non-stream reply with hint 4 enters the
                            // delay phase and resets the domain. A stream still in progress, or
                            // hint 1, 3 or 6, does so only when a cross-domain flag is set.
                            contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_PHASE);
                            contextStore.putContext("deviceDomain", "Domain.INIT");
                        } else {
                            // When neither flag is TRUE, delayListeningStatus and deviceDomain
                            // keep their earlier values.
                            if (Boolean.TRUE.equals(contextStore.getAs("needCoopCrossDomain", Boolean.class))
                                    || Boolean.TRUE.equals(contextStore.getAs("needCrossDomain", Boolean.class))) {
                                contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_PHASE);
                                contextStore.putContext("deviceDomain", "Domain.INIT");
                            }
                        }
                    } else {
                        // still inside a scenario
                        contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_NOT);
                    }
                } else {
                    contextStore.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
                }
            }

            logger.info("final scenarioState {}, delay listening status {}", state, contextStore.getContextAs("delayListeningStatus", Integer.class));

            if (Boolean.TRUE.equals(contextStore.getAs("isCooperate", Boolean.class))) {
                // For cooperate requests the coop- prefix is removed from the stored reqId before
                // it is copied into prevReqId. The local reqId read earlier keeps the prefix.
                contextStore.put("reqId", reqId.replace("coop-", ""));
            }

            // record prev req id before removeContext
            contextStore.putContext("prevReqId", contextStore.getAs("reqId", String.class));

            // state was read before any of this method's updates, so path 1's reset to State.INIT
            // does not trigger this cleanup unless the state was already State.INIT.
            if ("State.INIT".equals(state)) {
                clearTransientState(contextStore);
            }

            // These values and all earlier context edits are written before contextInfo is
            // generated from the store, so that call sees them.
            contextStore.putContext("hintIsValidNatureWakeup", isValidNatureWakeup);
            contextStore.putContext("hintIsExitDialogManual", isExitDialogManual);
            result.contextInfo = contextSyncer.getLocationContextText(new DialogContext(contextStore));
            logger.info("final device domain {}", contextStore.getContextAs("deviceDomain", String.class));

            logger.info("output contextInfo {}", result.contextInfo);

            // Path 4 never sets delayListeningStatus, so its phase is whatever value the context
            // already held.
            result.phase = contextStore.getContextAs("delayListeningStatus", Integer.class);
            // Any exit, manual or by the exit agent, sets hint 2 and overrides every earlier hint,
            // including 7 from path 4.
            if (isExitDialogManual || Boolean.TRUE.equals(contextStore.getAs("exitDialogByExitAgent", Boolean.class))) {
                result.hint = 2;
            }
            logger.info("hint {}, phase {}, continueListen {}, inSession {}", result.hint, result.phase, result.continueListen, result.inSession);
        } else {
            logger.info("enter cooperate mode ...agents {}", externalAgentList);
            // The cooperate branch sets no continueListen, inSession or phase. Hint is 1 only when
            // the sole listed agent is the string ignore: [ignore] qualifies, but [ignore,
            // weather] does not.
            result.inCooperate = true;
            result.streamMode = contextStore.getAs("streamMode", Integer.class);
            if (externalAgentList.size() == 1 && externalAgentList.contains("ignore")) {
                result.hint = 1;
            }
            logger.info("copDsResult {}", GsonUtils.toJson(result));
            // Uses the full dialog context text, not the location context used on the normal path,
            // and builds it from the store directly.
            result.contextInfo = contextSyncer.getDialogContextText(contextStore);
            logger.info("cooperate contextInfo {}", result.contextInfo);
        }

        contextStore.put("dsResult", result);
        String deviceId = contextStore.getContextAs("deviceId", String.class);
        String soundLocation = contextStore.getContextAs("soundLocation", String.class);
        logger.info("output for deviceId {}, soundLocation {}", deviceId, soundLocation);
    }

    /**
     * Removes keys that the matching stages read or write, such as isMultiIntent, nluResult,
     * nluIntent and nluMultiIntent. Values from this turn therefore cannot steer the next one.
     */
    private void clearNluState(ContextStore contextStore) {
        contextStore.remove("domainNluInfoMap");
        contextStore.remove("isMultiIntent");
        contextStore.remove("isMultiDomain");

        contextStore.remove("nluDomain");
        contextStore.remove("nluResult");

        contextStore.remove("nluIntent");

        contextStore.remove("domainScenarioMatchInfo");
        contextStore.remove("domainScenarioMatchInfo");
        contextStore.remove("scenarioChainIdMap");

        contextStore.remove("nluMultiIntent");
        contextStore.remove("domainNluIntentMap");

        contextStore.remove("needLLMDirect");

        contextStore.remove("allStreamAsrResults");
        contextStore.remove("curStreamAsrResults");
    }

    /**
     * Uses removeContext rather than remove, so it clears context entries instead of attributes:
     * the two counters, stored TTS, and the call, video and navigation lists.
     */
    private void clearTransientState(ContextStore contextStore) {
        contextStore.removeContext("notUnderstandCount");
        contextStore.removeContext("dialogTimeoutCount");
        contextStore.removeContext("multiInteractionTts");
        contextStore.removeContext("callContactList");
        contextStore.removeContext("callPhoneNumberList");
        contextStore.removeContext("callSinglePhoneNumber");
        contextStore.removeContext("callSingleContact");
        contextStore.removeContext("callOpDialOrQuery");
        contextStore.removeContext("onlineVideosList");
        contextStore.removeContext("naviPoisList");
        contextStore.removeContext("naviRouteNames");
    }

}
