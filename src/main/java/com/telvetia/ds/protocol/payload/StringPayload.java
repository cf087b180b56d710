/*
 * Body payload holding a UTF-8 string; for example "hi" encodes as version, type, length 2 and two
 * bytes, fourteen bytes in all.
 */
package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class StringPayload extends BodyPayload<String> {

    @Override
    protected void readBody(ByteBuf buf, int length) {
        byte[] dst = new byte[length];
        buf.readBytes(dst);
        this.data = new String(dst, StandardCharsets.UTF_8);
    }

    @Override
    protected byte[] serializeBody() {
        checkData();
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
