/*
 * Base for environment data operations, identified by a request id and a device id.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.protocol.ProtocolData;

public class OpEnvData implements ProtocolData {

    public String reqId;

    public String deviceId;

}
