/*
 * One pipeline stage: FlowChain asks shouldSkip, then calls execute on the shared context.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.common.entity.context.ContextStore;

public interface FlowHandler {


    FlowKind getFlowKind();

    boolean shouldSkip(ContextStore contextStore);

    void execute(ContextStore contextStore) throws Exception;


}
