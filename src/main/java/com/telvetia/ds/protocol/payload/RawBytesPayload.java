/*
 * Body payload holding raw bytes; reading copies exactly the announced length, and encoding writes
 * the array as it stands.
 */
package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;

public class RawBytesPayload extends BodyPayload<byte[]> {

    @Override
    protected void readBody(ByteBuf buf, int length) {
        this.data = new byte[length];
        buf.readBytes(this.data);
    }

    @Override
    protected byte[] serializeBody() {
        checkData();
        return data;
    }
}
