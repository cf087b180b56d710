/*
 * Runtime marker on payload classes naming the protocol type code or codes each class handles.
 * ProtocolCodec and ProtocolWrapper read it.
 */
package com.telvetia.ds.protocol.annotation;

import com.telvetia.ds.protocol.ProtocolType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtocolSpec {
    ProtocolType type() default ProtocolType.UNKNOWN;

    /**
     * When non-empty, this takes precedence over type in both the codec and the wrapper.
     */
    ProtocolType[] values() default {};
}
