/*
 * Looks up the flow handler registered for a given kind.
 */
package com.telvetia.ds.dialog.agent;

//Handler工厂接口
public interface HandlerProvider {
    FlowHandler getHandler(FlowKind kind);
}
