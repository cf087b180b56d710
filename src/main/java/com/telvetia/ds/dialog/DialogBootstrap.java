/*
 * Static lifecycle hooks: init starts the module loader, handler registry and domain scenario
 * matcher singletons in that order, and shutdown stops the shared thread pools.
 */
package com.telvetia.ds.dialog;

import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.agent.HandlerRegistry;
import com.telvetia.ds.dialog.scenario.DomainScenarioMatcher;
import com.telvetia.ds.module.ModuleLoader;

public class DialogBootstrap {

    public static void init(DialogInitParameter param) {
        ModuleLoader.getInstance().init();
        HandlerRegistry.getInstance().init();
        DomainScenarioMatcher.getInstance().init();
    }

    public static void shutdown() {
        ThreadPools.getInstance().shutdown();
    }
}
