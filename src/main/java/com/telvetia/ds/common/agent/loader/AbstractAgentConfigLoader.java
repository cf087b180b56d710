/*
 * Empty abstract base for agent config loaders; it declares no members.
 */
package com.telvetia.ds.common.agent.loader;

public abstract class AbstractAgentConfigLoader {
}
