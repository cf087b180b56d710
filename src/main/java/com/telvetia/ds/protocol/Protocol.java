package com.telvetia.ds.protocol;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

public interface Protocol {

    void setData(byte[] data);
    /**
     * Read data from bytebuf
     *
     * @param bb bytebuf
     */
    void readFrom(ByteBuf bb);


    byte[] toBytes();
    /**
     * write as bytebuffer, not use string format to transmit.
     *
     * @return ByteBuffer
     */
    ByteBuffer toByteBuffer();

    /**
     * release the pack.
     */
    void release();

    void setVersion(int version);

    int getVersion();

    /**
     * Set after construction when a class's ProtocolSpec lists several values, since the class
     * alone doesn't fix the code.
     */
    void setType(int type);

    int getType();

}
