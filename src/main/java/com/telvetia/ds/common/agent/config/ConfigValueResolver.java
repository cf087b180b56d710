package com.telvetia.ds.common.agent.config;

import com.telvetia.ds.common.annotation.AgentConfigLoader2;
import com.telvetia.ds.common.entity.context.ContextStore;

@AgentConfigLoader2
public interface ConfigValueResolver {

    Object resolve(ContextStore contextStore, ConfigItem c);


}
