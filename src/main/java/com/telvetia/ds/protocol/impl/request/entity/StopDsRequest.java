/*
 * A stop request that carries only the request id.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.protocol.ProtocolData;

public class StopDsRequest implements ProtocolData {

    public String reqId;

}
