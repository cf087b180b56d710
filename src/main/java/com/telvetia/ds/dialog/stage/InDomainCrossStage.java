/*
 * Restarts matching from scratch when no scenario matched a request that arrived mid-scenario. It
 * resets the device to Domain.INIT and State.INIT, then reruns domain, intent and scenario
 * matching on a worker thread. It waits for that run and copies its attributes back into this
 * store.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.concurrent.Future;

@HandlerKind(kind = FlowKind.IN_DOMAIN_CROSS)
public class InDomainCrossStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        // Runs only when noMatchDomainScenarios is exactly TRUE. Null and false both skip.
        if (!Boolean.TRUE.equals(contextStore.getAs("noMatchDomainScenarios", Boolean.class))) {
            return true;
        }
        logger.info("can not find matched scenario.");
        return false;
    }

    @Override
    public void execute(ContextStore contextStore) throws Exception {
        String state = contextStore.getContextAs("deviceScenarioState", String.class);

        // At State.INIT nothing is done; the rerun applies only to requests made inside a
        // scenario.
        if (!"State.INIT".equals(state)) {
            logger.info("start in-domain-cross");

            contextStore.put("exitMultiInteractionInDomainCross", true);
            contextStore.putContext("deviceDomain", "Domain.INIT");
            contextStore.putContext("deviceScenarioState", "State.INIT");
            FlowChain chain = FlowChain.create(contextStore, FlowKind.DOMAIN_MATCH,
                    FlowKind.INTENT_MATCH, FlowKind.SCENARIO_MATCH);
            Future<ContextStore> future = new AsyncContextTask(chain).submit();
            // Blocks until the rerun finishes. An exception thrown by the chain arrives here
            // wrapped in an ExecutionException.
            ContextStore result = future.get();
            contextStore.shareAttributes(result);
            contextStore.refreshContextKeys();
        }
    }
}
