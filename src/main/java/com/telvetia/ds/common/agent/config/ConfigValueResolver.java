/*
 * Extension point that turns a ConfigItem into a value using the current ContextStore.
 */
package com.telvetia.ds.common.agent.config;

import com.telvetia.ds.common.annotation.ModuleExtension;
import com.telvetia.ds.common.entity.context.ContextStore;

@ModuleExtension
public interface ConfigValueResolver {

    Object resolve(ContextStore contextStore, ConfigItem c);


}
