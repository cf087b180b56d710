/*
 * Body payload with no content: it encodes a zero body length, reads nothing after the length
 * field, and has nothing to release.
 */
package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;

public abstract class EmptyPayload extends BodyPayload<Void> {

    @Override
    protected void readBody(ByteBuf buf, int length) {
        // ignore
    }

    @Override
    protected byte[] serializeBody() {
        return null;
    }

    @Override
    public void release() {

    }
}
