/*
 * Adds a length-prefixed body after the version and type header. encode appends a 4-byte length
 * and the bytes from serializeBody, and readFields reads that length and hands the rest to the
 * subclass's readBody. Every instance starts at version 1.
 */
package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;

public abstract class BodyPayload<T> extends ProtocolMessage {

    public T data;

    public BodyPayload() {
        super(1);
    }

    public T getData() {
        return data;
    }

    public void setBody(T data) {
        this.data = data;
    }

    @Override
    protected ByteBuf encode() {
        ByteBuf buf = super.encode();
        byte[] dst = serializeBody();
        // A null body and an empty body both encode as length 0 with no bytes, so a decoder cannot
        // tell them apart.
        if (dst == null || dst.length == 0) {
            buf.writeInt(0);
        } else {
            buf.writeInt(dst.length);
            buf.writeBytes(dst);
        }
        return buf;
    }

    @Override
    protected void readFields(ByteBuf buf) {
        super.readFields(buf);
        int length = buf.readInt();
        readBody(buf, length);
    }

    protected abstract void readBody(ByteBuf buf, int length);

    protected abstract byte[] serializeBody();

    protected void checkData() {
        if (data == null) {
            throw new IllegalStateException("data is NULL");
        }
    }
}
