/*
 * Runs an ordered list of registered flow handlers over one shared ContextStore. create resolves
 * each requested FlowKind through the HandlerRegistry singleton, so HandlerRegistry.init must have
 * run first. process then hands the same context to each handler in turn, so later handlers see
 * earlier writes.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.common.entity.context.ContextStore;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowChain implements Flow {

    private static final Logger LOG = LoggerFactory.getLogger(FlowChain.class);

    private final ContextStore context;

    private final List<FlowHandler> handlers;

    public FlowChain(ContextStore context) {
        this.context = context;
        this.handlers = new ArrayList<>();
    }

    /**
     * Kinds run in the order given; null entries are dropped, and a repeated kind runs its handler
     * again.
     */
    public static FlowChain create(ContextStore context, FlowKind... kinds) {
        FlowChain flow = new FlowChain(context);
        HandlerRegistry registry = HandlerRegistry.getInstance();
        for (FlowKind kind : kinds) {
            if (kind != null) {
                FlowHandler flowHandler = registry.getHandler(kind);
                flow.handlers.add(flowHandler);
            }
        }
        return flow;
    }

    @Override
    public ContextStore process() throws Exception {
        // An exception from execute stops the loop and propagates, so later handlers do not run.
        for (FlowHandler handler : handlers) {
            LOG.info("flow handler type {}", handler.getFlowKind());
            if (handler.shouldSkip(context)) {
                continue;
            }
            handler.execute(this.context);
        }
        return context;
    }
}
