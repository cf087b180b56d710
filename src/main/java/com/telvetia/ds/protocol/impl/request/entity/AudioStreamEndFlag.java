/*
 * Marks the end of an audio stream by request, device and sound location.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.protocol.ProtocolData;

public class AudioStreamEndFlag implements ProtocolData {

    public String reqId;

    public String deviceId;

    public String soundLocation;

}
