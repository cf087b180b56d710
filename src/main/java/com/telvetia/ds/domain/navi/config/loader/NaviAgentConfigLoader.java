/*
 * Agent config loader for Navi that keeps all of the abstract base's behavior.
 */
package com.telvetia.ds.domain.navi.config.loader;

import com.telvetia.ds.common.agent.loader.AbstractAgentConfigLoader;
import com.telvetia.ds.common.annotation.AgentConfigLoader;

@AgentConfigLoader
public class NaviAgentConfigLoader extends AbstractAgentConfigLoader {
}
