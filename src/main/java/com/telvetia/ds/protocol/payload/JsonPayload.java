/*
 * Body payload carrying a ProtocolData object as UTF-8 JSON, converted through GsonUtils in both
 * directions.
 */
package com.telvetia.ds.protocol.payload;

import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.protocol.ProtocolData;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class JsonPayload<T extends ProtocolData> extends BodyPayload<T> {


    @Override
    public void readBody(ByteBuf buf, int length) {
        byte[] dst = new byte[length];
        buf.readBytes(dst);
        this.data = GsonUtils.fromJson(new String(dst, StandardCharsets.UTF_8), resolveDataType());
    }

    @Override
    protected byte[] serializeBody() {
        checkData();
        return GsonUtils.toJson(data).getBytes(StandardCharsets.UTF_8);
    }

    private Type resolveDataType() {
        // The target type is read from the runtime class's generic superclass, so the class must
        // directly extend JsonPayload with a concrete type argument, as the packet classes do; a
        // deeper subclass fails this cast.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        return type.getActualTypeArguments()[0];
    }
}
