/*
 * Contract for bodies that decode from a Netty ByteBuf, encode into a new one, and free what they
 * hold.
 */
package com.telvetia.ds.protocol.entity;

import com.telvetia.ds.protocol.ProtocolData;

import io.netty.buffer.ByteBuf;

public abstract class BinaryObject implements ProtocolData {

    public abstract void readBytes(ByteBuf buf) throws Exception;

    public abstract ByteBuf writeBytes() throws Exception;

    public abstract void release();
}
