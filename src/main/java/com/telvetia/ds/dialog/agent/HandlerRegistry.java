/*
 * Process-wide singleton that maps each FlowKind to one shared handler instance. init instantiates
 * the classes named in HandlerManifest and keys them by their @HandlerKind. configure then injects
 * services into three specific stages, so it must run after init. FlowChain.create reads the map
 * through getHandler, so every chain reuses the same handler objects.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.dialog.state.DialogContextManager;
import com.telvetia.ds.dialog.stage.AgentDispatchStage;
import com.telvetia.ds.dialog.stage.CooperateStage;
import com.telvetia.ds.dialog.stage.NluExProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerRegistry implements HandlerProvider {

    private static final Logger LOG = LoggerFactory.getLogger(HandlerRegistry.class);

    private static final HandlerRegistry INSTANCE = new HandlerRegistry();

    /**
     * Plain HashMap filled by init; getHandler returns null for a kind with no entry.
     */
    private final Map<FlowKind, FlowHandler> handlersByKind = new HashMap<>();

    private HandlerRegistry() {
    }

    public static HandlerRegistry getInstance() {
        return INSTANCE;
    }

    @Override
    public FlowHandler getHandler(FlowKind kind) {
        return handlersByKind.get(kind);
    }

    public void init() {
        long start = System.currentTimeMillis();
        try {
            List<String> names = HandlerManifest.handlerClassNames;
            for (String clsName : names) {
                LOG.info("load flowHandler cls {}", clsName);
                Class<?> clazz = Class.forName(clsName);
                HandlerKind kindAnn = clazz.getAnnotation(HandlerKind.class);
                // Calls whichever public constructor getConstructors lists first, with no
                // arguments, so a listed handler must expose only a public no-argument constructor
                // to load reliably.
                FlowHandler newHandler = (FlowHandler) clazz.getConstructors()[0].newInstance();
                handlersByKind.put(kindAnn.kind(), newHandler);
            }
        } catch (Exception ex) {
            // One failing class ends the loop, so classes after it in the manifest stay
            // unregistered; the error is only logged.
            LOG.error("load flow info ex ", ex);
        }
        LOG.info("load flow manifest count {}, cost {}ms", handlersByKind.size(), System.currentTimeMillis() - start);
    }

    /**
     * meta 注入
     */
    public void configure(DialogContextManager dialogContextManager, DialogInitParameter parameter) {
        // Each cast assumes the handler registered for that kind is exactly that stage class; a
        // missing entry fails here with an exception.
        NluExProcessor nluExProcessor = (NluExProcessor) getHandler(FlowKind.NLU_EX);
        nluExProcessor.setNluExService(parameter.getNluExService());

        AgentDispatchStage dispatchStage = (AgentDispatchStage) getHandler(FlowKind.AGENT_DISPATCH);
        dispatchStage.setContextManager(dialogContextManager);
        dispatchStage.setActionAgentSupplier(parameter.getActionAgentSupplier());

        CooperateStage cooperateStage = (CooperateStage) getHandler(FlowKind.COOPERATE);
        cooperateStage.setContextManager(dialogContextManager);
        cooperateStage.setActionAgentSupplier(parameter.getActionAgentSupplier());
    }

}
