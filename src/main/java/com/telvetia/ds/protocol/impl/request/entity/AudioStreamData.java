/*
 * Decodes and encodes an audio frame as four length-prefixed fields in a fixed order: request id,
 * device id and sound location as UTF-8 text, then the raw audio bytes. readBytes fills the public
 * fields from an incoming buffer and copies the audio into a buffer from Netty's pooled heap
 * allocator. writeBytes emits the same layout from the fields, and release returns that pooled
 * buffer.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.protocol.entity.BinaryObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

public class AudioStreamData extends BinaryObject {

    public String reqId;

    public String deviceId;

    public String soundLocation;

    public ByteBuf audioData;

    @Override
    public void readBytes(ByteBuf byteBuf) throws Exception {
        // Each length is a 4-byte int, checked by readLength before any array is allocated.
        int reqIdSize = readLength(byteBuf);
        byte[] reqIdBytes = new byte[reqIdSize];
        byteBuf.readBytes(reqIdBytes);
        this.reqId = new String(reqIdBytes, StandardCharsets.UTF_8);

        int deviceIdSize = readLength(byteBuf);
        byte[] deviceIdBytes = new byte[deviceIdSize];
        byteBuf.readBytes(deviceIdBytes);
        this.deviceId = new String(deviceIdBytes, StandardCharsets.UTF_8);

        int soundLocationSize = readLength(byteBuf);
        byte[] soundLocationBytes = new byte[soundLocationSize];
        byteBuf.readBytes(soundLocationBytes);
        this.soundLocation = new String(soundLocationBytes, StandardCharsets.UTF_8);

        int audioSize = readLength(byteBuf);

        // initial capacity is rounded up to a multiple of 1024 and capped at 1 MiB
        int maxSize = calcCapacity(audioSize);
        this.audioData =
                PooledByteBufAllocator.DEFAULT.heapBuffer(Math.min(maxSize, 1048576));
        // Copies audioSize bytes into audioData, advancing the source reader index and the target
        // writer index.
        byteBuf.readBytes(this.audioData, audioSize);
    }

    /**
     * Reads a 4-byte length and throws IndexOutOfBoundsException if it is negative or larger than
     * the bytes left.
     */
    private static int readLength(ByteBuf byteBuf) {
        int length = byteBuf.readInt();
        if (length < 0 || length > byteBuf.readableBytes()) {
            throw new IndexOutOfBoundsException("length " + length
                    + " exceeds readable bytes " + byteBuf.readableBytes());
        }
        return length;
    }

    /**
     * Rounds up to a multiple of 1024: 1500 gives (1 + 1) * 1024 = 2048, while 2048 and 0 stay
     * unchanged.
     */
    private int calcCapacity(int audioSize) {
        return audioSize % 1024 == 0 ? audioSize : (audioSize / 1024 + 1) * 1024;
    }

    @Override
    public ByteBuf writeBytes() throws Exception {
        ByteBuf result = Unpooled.buffer();
        byte[] reqIdBytes = reqId.getBytes(StandardCharsets.UTF_8);
        result.writeInt(reqIdBytes.length);
        result.writeBytes(reqIdBytes);

        byte[] deviceIdBytes = this.deviceId.getBytes(StandardCharsets.UTF_8);
        result.writeInt(deviceIdBytes.length);
        result.writeBytes(deviceIdBytes);

        byte[] soundLocationBytes = this.soundLocation.getBytes(StandardCharsets.UTF_8);
        result.writeInt(soundLocationBytes.length);
        result.writeBytes(soundLocationBytes);

        // Writing audioData consumes its readable bytes, so a second writeBytes call writes a zero
        // length and no audio.
        result.writeInt(this.audioData.readableBytes());
        result.writeBytes(this.audioData);
        return result;
    }

    @Override
    public void release() {
        // Skips release when audioData was never set.
        if (this.audioData != null) {
            this.audioData.release();
        }
    }
}
