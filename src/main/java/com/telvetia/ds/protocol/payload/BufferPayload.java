/*
 * Body payload holding a Netty ByteBuf, with a per-instance capacity ceiling applied when a buffer
 * is set or read.
 */
package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;

public class BufferPayload extends BodyPayload<ByteBuf> {

    private final int maxCapacity;

    public BufferPayload(int maxCapacity) {
        super();
        this.maxCapacity = maxCapacity;
    }

    public void setBuffer(ByteBuf buffer) {
        // The check is on total capacity, not readable bytes, so a large, mostly empty buffer is
        // rejected.
        if (buffer.capacity() > maxCapacity) {
            throw new IllegalArgumentException("exceed max capacity!");
        }
        super.setBody(buffer);
    }

    @Override
    protected void readBody(ByteBuf buf, int length) {
        // The length is rounded up to a multiple of 1024, for example 1500 becomes 2048 and 2048
        // stays 2048, then capped at maxCapacity; only the initial capacity is capped.
        int capacity = calcCapacity(length);
        this.data = PooledByteBufAllocator.DEFAULT.heapBuffer(Math.min(capacity, maxCapacity));
        buf.readBytes(this.data, length);
    }

    private int calcCapacity(int len) {
        return len % 1024 == 0 ? len : (len / 1024 + 1) * 1024;
    }

    @Override
    protected byte[] serializeBody() {
        checkData();
        byte[] dst = new byte[data.readableBytes()];
        data.writeBytes(dst);
        return dst;
    }

    @Override
    public void release() {
        // Frees the buffer and clears data, so a second call throws from checkData.
        checkData();
        data.release();
        data = null;
    }

    @Override
    protected ByteBuf encode() {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(version);
        buf.writeInt(type);
        checkData();
        int dataSize = data.readableBytes();
        buf.writeInt(dataSize);
        // Writes the header and body length itself and copies by absolute index, leaving data's
        // reader index unmoved.
        buf.writeBytes(data, 0, dataSize);
        return buf;
    }

    @Override
    public void setBody(ByteBuf data) {
        setBuffer(data);
    }
}
