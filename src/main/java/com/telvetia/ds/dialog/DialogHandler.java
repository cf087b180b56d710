/*
 * Contract for dialog processing: doDialog reports through a callback, processDialog returns a
 * response for an already built request context, and cooperateDialog handles a result returned by
 * a cooperative request, using the screen state recorded when that request began.
 */
package com.telvetia.ds.dialog;

import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.dialog.entity.RequestContext;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;

public interface DialogHandler {

    void doDialog(ContextTextRequest request, DialogCallback callback, AgentEventListener agentEventListener);

    DsResponse processDialog(RequestContext requestContext, AgentEventListener agentEventListener);

    /**
     * 协同请求处理
     *
     * @param dsResult           协同响应的ds结果
     * @param prevDeviceScreen   协同发起时所处的界面
     */
    DsResponse cooperateDialog(DsResult dsResult, String prevDeviceScreen, DialogCallback callback, AgentEventListener agentEventListener);
}
