/*
 * Lists the handler classes that HandlerRegistry.init loads reflectively, in list order. A handler
 * is registered only if its class name is listed here and it carries @HandlerKind. When two listed
 * classes declare the same kind, the later entry replaces the earlier one in the registry.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.dialog.stage.AgentDispatchStage;
import com.telvetia.ds.dialog.stage.CooperateStage;
import com.telvetia.ds.dialog.stage.CoreStage;
import com.telvetia.ds.dialog.stage.CrossDomainStage;
import com.telvetia.ds.dialog.stage.DispatchStage;
import com.telvetia.ds.dialog.stage.DomainMatchStage;
import com.telvetia.ds.dialog.stage.ExternalStateHandler;
import com.telvetia.ds.dialog.stage.InDomainCrossStage;
import com.telvetia.ds.dialog.stage.IntentMatchStage;
import com.telvetia.ds.dialog.stage.NluExProcessor;
import com.telvetia.ds.dialog.stage.OutputStage;
import com.telvetia.ds.dialog.stage.ScenarioMatchHandler;

import java.util.ArrayList;
import java.util.List;

public class HandlerManifest {

    /**
     * Public and mutable, but entries added after HandlerRegistry.init has run are never loaded.
     */
    public static final List<String> handlerClassNames = new ArrayList<>();

    static {
        // 添加所有 Handler 类的全限定名
        handlerClassNames.add(ScenarioMatchHandler.class.getName());
        handlerClassNames.add(CrossDomainStage.class.getName());
        handlerClassNames.add(CooperateStage.class.getName());
        handlerClassNames.add(DispatchStage.class.getName());
        handlerClassNames.add(IntentMatchStage.class.getName());
        handlerClassNames.add(CoreStage.class.getName());
        handlerClassNames.add(InDomainCrossStage.class.getName());
        handlerClassNames.add(DomainMatchStage.class.getName());
        handlerClassNames.add(AgentDispatchStage.class.getName());
        handlerClassNames.add(OutputStage.class.getName());
        handlerClassNames.add(ExternalStateHandler.class.getName());
        handlerClassNames.add(NluExProcessor.class.getName());
    }
}
