/*
 * Decodes incoming binary frames into payload objects by reading a type code and creating the
 * class registered for that code. A static block walks ProtocolRegistry.CLASS_NAMES once, at class
 * initialization, and maps each ProtocolType code from a class's ProtocolSpec annotation to that
 * class. decode wraps a ByteBuffer and passes it to decodeBuffer. decodeBuffer peeks at the type,
 * rewinds the buffer, builds an instance by reflection and lets it read the frame. Null comes back
 * for unknown, unregistered or failed types.
 */
package com.telvetia.ds.protocol;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.payload.BodyPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * protocol codec, decode data into protocol entity
 */
public class ProtocolCodec {

    /** protocol class definition and it's protocol type */
    private static final Map<Integer, Class<? extends Protocol>> TYPE_CLASS_MAP = new HashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolCodec.class);

    /**
     * 自动去注册这个协议实例到指定协议码去
     */
    static {
        // A class with no ProtocolSpec annotation throws on the annotation access below; that is
        // caught and logged, so the class is skipped and loading goes on. On duplicate codes, the
        // later class in the list replaces the earlier one.
        for (String clz : ProtocolRegistry.CLASS_NAMES) {
            try {
                Class<?> cls = Class.forName(clz);
                ProtocolSpec annotation = cls.getAnnotation(ProtocolSpec.class);
                // A non-empty values list takes precedence and registers the class under every
                // listed code. Otherwise the single type is used, which defaults to UNKNOWN
                // (-10000) when not set.
                if (annotation.values() != null && annotation.values().length > 0) {
                    ProtocolType[] values = annotation.values();
                    for (ProtocolType value : values) {
                        TYPE_CLASS_MAP.put(value.type, (Class<? extends Protocol>) cls);
                    }
                } else if (annotation.type() != null) {
                    TYPE_CLASS_MAP.put(annotation.type().type, (Class<? extends Protocol>) cls);
                }
            } catch (Exception ex) {
                LOGGER.error("load cls {} failed !", clz);
            }

        }
    }

    /**
     * decode incoming data, default is binary
     *
     * @param incomingData incoming data
     * @return default is binary protocol
     */
    public static BodyPayload decode(ByteBuffer incomingData) {
        ByteBuf buf = Unpooled.wrappedBuffer(incomingData);
        return decodeBuffer(buf);
    }


    public static BodyPayload decodeBuffer(ByteBuf byteBuffer) {

        int type = BodyPayload.readType(byteBuffer);
        // resetReaderIndex moves the reader back to its marked position, which is 0 for the buffer
        // made by decode. This lets readFrom see the whole frame, including the type it reads
        // again itself.
        byteBuffer.resetReaderIndex();

        if (type == ProtocolType.UNKNOWN.type) {
            LOGGER.info("unknown type of Protocol");
            return null;
        }
        if (ProtocolType.isKnownType(type)) {
            Class<? extends Protocol> cls = TYPE_CLASS_MAP.get(type);
            if (cls != null) {
                Protocol protocol = null;
                try {
                    // The first public constructor is called with no arguments. If that fails,
                    // protocol stays null and null is returned.
                    protocol = (Protocol) cls.getConstructors()[0].newInstance();
                    ProtocolSpec annotation = cls.getAnnotation(ProtocolSpec.class);
                    if (annotation.values() != null && annotation.values().length > 0) {
                        // Only classes that serve several codes are told which code this frame
                        // carried; a single-type class already knows its own.
                        protocol.setType(type);
                    }
                } catch (Exception ex) {
                    LOGGER.error("create Protocol Entity failed ! ex " + ex);
                }
                if (protocol != null) {
                    protocol.readFrom(byteBuffer);
                }
                return (BodyPayload) protocol;
            } else {
                LOGGER.info("can not find Protocol define for type {}", type);
            }
        } else {
            LOGGER.info("unsupport Protocol type ...");
        }
        return null;
    }

}
