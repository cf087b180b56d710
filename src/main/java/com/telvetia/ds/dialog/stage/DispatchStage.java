/*
 * Picks the stage chain for a turn and runs it asynchronously, then merges its attributes back, as
 * CoreStage does. An invalid nature wake-up goes straight to output. A timeout or an immediate
 * view command goes to agent dispatch and output. A turn without NLU results adds a cross-domain
 * check, and every other turn runs the full domain, intent and scenario matching.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * 执行管理器节点
 * 需要动态调整Flow来适应各种场景的要求
 */

@HandlerKind(kind = FlowKind.DISPATCH)
public class DispatchStage extends AbstractFlowHandler {

    /**
     * This never skips. Its only effect is to run handleValidNatureWakeup for a valid nature
     * wake-up before execute.
     */
    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        if (isNatureWakeup(contextStore)) {
            if (isValidNatureWakeup(contextStore)) {
                logger.info("valid-nature-wakeup, postProcessValidNatureWakeup.");
                handleValidNatureWakeup(contextStore);
                return false;
            }
        }
        return false;
    }

    @Override
    public void execute(ContextStore contextStore) throws Exception {
        FlowChain runFlowChain = null;
        // The first matching condition wins. A nature wake-up that is not valid bypasses every
        // matching stage.
        if (isNatureWakeup(contextStore) && !isValidNatureWakeup(contextStore)) { //被动唤醒但不是有效被动唤醒，直接输出
            runFlowChain = FlowChain.create(contextStore, FlowKind.OUTPUT);
        } else if (isDialogTimeout(contextStore) || (isUsingViewCommandPath(contextStore) && Boolean.FALSE.equals(contextStore.getAs("needDelayJudgeUseViewCommandPath", Boolean.class)))) {
            logger.info("dispatch path 1");
            runFlowChain = FlowChain.create(contextStore, FlowKind.AGENT_DISPATCH,
                                            FlowKind.OUTPUT);
        } else if (CollectionUtils.isEmpty(contextStore.getAs("wholeNluResults", ArrayList.class))) {
            logger.info("dispatch path 2");
            runFlowChain = FlowChain.create(contextStore, FlowKind.CROSS_DOMAIN, FlowKind.AGENT_DISPATCH, FlowKind.OUTPUT);
        } else {
            logger.info("dispatch path 3");
            runFlowChain = FlowChain.create(contextStore, FlowKind.CROSS_DOMAIN, FlowKind.DOMAIN_MATCH, FlowKind.INTENT_MATCH, FlowKind.SCENARIO_MATCH,
                                            FlowKind.IN_DOMAIN_CROSS, FlowKind.AGENT_DISPATCH,
                                            FlowKind.OUTPUT);
        }

        Future<ContextStore> future = new AsyncContextTask(runFlowChain).submit();
        contextStore.shareAttributes(future.get());
        contextStore.refreshContextKeys();
    }
}
