package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.concurrent.Future;

@HandlerKind(getKind = FlowKind.IN_DOMAIN_CROSS)
public class InDomainCrossStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore cd) {
        if (!Boolean.TRUE.equals(cd.getAs("noMatchDomainScenarios", Boolean.class))) {
            return true;
        }
        logger.info("can not find matched scenario.");
        return false;
    }

    @Override
    public void execute2(ContextStore dcc) throws Exception {
        String state = dcc.getContextAs("deviceScenarioState", String.class);

        if (!"State.INIT".equals(state)) {
            logger.info("start in-domain-cross");

            dcc.put("exitMultiInteractionInDomainCross", true);
            dcc.putContext("deviceDomain", "Domain.INIT");
            dcc.putContext("deviceScenarioState", "State.INIT");
            FlowChain chain = FlowChain.create(dcc, FlowKind.DOMAIN_MATCH,
                    FlowKind.INTENT_MATCH, FlowKind.SCENARIO_MATCH);
            Future<ContextStore> future = new AsyncContextTask(chain).submit();
            ContextStore result = future.get();
            dcc.shareAttributes(result);
            dcc.refreshContextKeys();
        }
    }
}
