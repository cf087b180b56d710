package com.telvetia.ds.protocol.payload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;

public class BufferPayload extends BodyPayload {

    private final int maxCapacity;

    public BufferPayload(int maxCapacity) {
        super();
        this.maxCapacity = maxCapacity;
    }

    public void setBuffer(ByteBuf buffer) {
        if (buffer.capacity() > maxCapacity) {
            throw new IllegalArgumentException("exceed max capacity!");
        }
        super.setBody(buffer);
    }

    @Override
    protected void readBody(ByteBuf buf, int length) {
        int capacity = calcCapacity(length);
        this.data = PooledByteBufAllocator.DEFAULT.heapBuffer(Math.min(capacity, maxCapacity));
        buf.readBytes((ByteBuf) this.data, length);
    }

    private int calcCapacity(int len) {
        return len % 1024 == 0 ? len : (len / 1024 + 1) * 1024;
    }

    @Override
    protected byte[] serializeBody() {
        checkData();
        byte[] dst = new byte[((ByteBuf) data).readableBytes()];
        ((ByteBuf) data).writeBytes(dst);
        return dst;
    }

    @Override
    public void release() {
        checkData();
        ((ByteBuf) data).release();
        data = null;
    }

    @Override
    protected ByteBuf encode() {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(msgId);
        buf.writeInt(type);
        checkData();
        int dataSize = ((ByteBuf) data).readableBytes();
        buf.writeInt(dataSize);
        buf.writeBytes((ByteBuf) data, 0, dataSize);
        return buf;
    }

    @Override
    public void setBody(Object data) {
        setBuffer((ByteBuf) data);
    }
}
