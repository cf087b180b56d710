/*
 * Base of every frame: an int version and an int type, written in that order as the first eight
 * bytes. The type comes from the class's ProtocolSpec annotation at construction and can be
 * overwritten later. Subclasses extend encode and readFields to add their fields after this
 * header.
 */
package com.telvetia.ds.protocol.payload;

import com.telvetia.ds.protocol.Protocol;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

abstract class ProtocolMessage<T> implements Protocol {

    public int version;
    public int type;

    public ProtocolMessage(int version) {
        ProtocolSpec protocolSpec = getClass().getAnnotation(ProtocolSpec.class);
        if (protocolSpec == null) {
            type = ProtocolType.UNKNOWN.type;
        } else if (protocolSpec.values() != null && protocolSpec.values().length > 0) {
            type = ProtocolType.UNKNOWN.type;
        } else if (protocolSpec.type() != null) {
            type = protocolSpec.type().type;
        } else {
            type = ProtocolType.UNKNOWN.type;
        }
        this.version = version;
    }

    public static int readType(ByteBuf buf) {
        // Rewinds to the marked reader index, which is 0 unless marked, skips the 4-byte version
        // and reads the type, leaving the index at byte 8; reset it again before readFrom, which
        // rereads the header.
        buf.resetReaderIndex();
        buf.skipBytes(4);
        return buf.readInt();
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int value) {
        type = value;
    }

    public void applyType(ProtocolType protocolType) {
        this.type = protocolType.type;
    }

    @Override
    public byte[] toBytes() {
        return ByteBufUtil.getBytes(encode());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return encode().nioBuffer();
    }

    @Override
    public void setData(byte[] data) {
        // The array is wrapped, not copied.
        readFrom(Unpooled.wrappedBuffer(data));
    }

    @Override
    public void readFrom(ByteBuf buf) {
        readFields(buf);
    }

    @Override
    public void release() {

    }

    protected ByteBuf encode() {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(version);
        buf.writeInt(type);
        return buf;
    }

    protected void readFields(ByteBuf buf) {
        this.version = buf.readInt();
        this.type = buf.readInt();
    }
}
