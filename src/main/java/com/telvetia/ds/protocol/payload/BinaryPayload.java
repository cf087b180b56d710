/*
 * Body payload whose content is a BinaryObject. Reading creates the object through the subclass's
 * newObject and lets it parse the buffer; writing copies the object's encoded ByteBuf into a byte
 * array.
 */
package com.telvetia.ds.protocol.payload;

import com.telvetia.ds.protocol.entity.BinaryObject;

import io.netty.buffer.ByteBuf;

public abstract class BinaryPayload<T extends BinaryObject> extends BodyPayload<T> {

    @Override
    protected void readBody(ByteBuf buf, int length) {
        try {
            this.data = newObject();
            this.data.readBytes(buf);
        } catch (Exception e) {
            // Exceptions are printed, not rethrown, so the caller sees no failure.
            e.printStackTrace();
        }
    }

    @Override
    protected byte[] serializeBody() {
        try {
            ByteBuf buf = data.writeBytes();
            byte[] dst = new byte[buf.readableBytes()];
            buf.readBytes(dst);
            return dst;
        } catch (Exception e) {
            // On failure null is returned, which BodyPayload.encode writes as a zero body length.
            e.printStackTrace();
        }
        return null;
    }

    public abstract T newObject();

    @Override
    public void release() {
        if (data != null) {
            data.release();
        }
    }
}
