/*
 * Builds outgoing payload objects from annotated classes by reflection; it is the sending
 * counterpart of ProtocolCodec. create and createWithType serve classes marked NoPayload, while
 * wrap and wrapWithType attach a body object. The plain forms accept only classes with a single
 * ProtocolSpec type. The WithType forms check the requested type against the annotation and then
 * stamp its code with setType. Every path ends in instantiate, which checks the data's class,
 * calls the first public constructor and sets the body. Failures are logged and return null rather
 * than throwing.
 */
package com.telvetia.ds.protocol;

import com.telvetia.ds.protocol.annotation.NoPayload;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.payload.BodyPayload;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * protocol warp tool, wrap data into protcol file.
 * <p>
 * you need to provide entities, and mark with @ProtocolSpec
 */
public class ProtocolWrapper {
    private final static Logger LOGGER = LoggerFactory.getLogger(ProtocolWrapper.class);

    /**
     * Rejects classes without ProtocolSpec, and multi-type classes, because the code to send would
     * be ambiguous without an explicit type.
     */
    private static boolean checkAnnotation(Class<? extends BodyPayload> cls) {
        ProtocolSpec annotation = cls.getAnnotation(ProtocolSpec.class);
        if (annotation == null) {
            LOGGER.error("protocol cls {} must provide Protocol annotation.", cls);
            return false;
        }
        if (annotation.values() != null && annotation.values().length > 0) {
            LOGGER.error("you need to use wrap(cls, type) function to wrap protocol for class {}", cls.getName());
            return false;
        }
        return true;
    }

    /**
     * For a multi-type class, the requested type must be one of its values. For a single-type
     * class, it must equal type(). A class left at the default UNKNOWN therefore matches only
     * UNKNOWN.
     */
    private static boolean checkAnnotationType(Class<? extends BodyPayload> cls, ProtocolType type) {
        ProtocolSpec annotation = cls.getAnnotation(ProtocolSpec.class);
        if (annotation == null) {
            return false;
        }
        if (annotation.values() != null && annotation.values().length > 0) {
            ProtocolType[] values = annotation.values();
            boolean find = false;
            for (ProtocolType value : values) {
                if (value == type) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                LOGGER.info("protocolType {} is not supported by cls {}", type, cls);
                return false;
            }
        } else if (annotation.type() != null && annotation.type() != type) {
            LOGGER.error("protocolType {} and cls {} are not matched", type, cls);
            return false;
        }
        return true;
    }

    /**
     * The create paths require this marker; instantiate then sets the body to null.
     */
    private static boolean checkNoDataAnnotation(Class<? extends BodyPayload> cls) {
        NoPayload noPayloadData = cls.getAnnotation(NoPayload.class);
        if (noPayloadData == null) {
            LOGGER.error("protocol cls {} do not provide ProtocolNoData annotation. so you must provide payload data", cls);
            return false;
        }
        return true;
    }

    public static BodyPayload create(Class<? extends BodyPayload> cls) {
        if (!checkAnnotation(cls)) {
            return null;
        }

        if (!checkNoDataAnnotation(cls)) {
            return null;
        }

        return instantiate(cls, null);
    }


    public static BodyPayload createWithType(Class<? extends BodyPayload> cls, ProtocolType type) {
        if (!checkAnnotationType(cls, type)) {
            return null;
        }

        if (!checkNoDataAnnotation(cls)) {
            return null;
        }

        BodyPayload protocolEntity = instantiate(cls, null);
        if (protocolEntity != null) {
            protocolEntity.setType(type.type);
        }
        return protocolEntity;
    }

    /**
     * No NoPayload check is made here. Null data passes the type check and yields an entity with a
     * null body.
     */
    public static <T> BodyPayload wrap(Class<? extends BodyPayload> cls, T data) {

        if (!checkAnnotation(cls)) {
            return null;
        }

        return instantiate(cls, data);
    }

    public static <T> BodyPayload wrapWithType(Class<? extends BodyPayload> cls, ProtocolType type, T data) {
        if (!checkAnnotationType(cls, type)) {
            return null;
        }

        BodyPayload protocolEntity = instantiate(cls, data);
        if (protocolEntity != null) {
            protocolEntity.setType(type.type);
        }
        return protocolEntity;
    }


    /**
     * Walks up the superclasses until one is declared with generic arguments, then takes the first
     * argument as the accepted body class. For a class whose parameterized superclass has the
     * argument String, String data passes and Integer data fails. Null data is accepted without
     * any lookup.
     */
    private static <T> boolean checkDataType(Class<? extends BodyPayload> cls, T data) {
        if (data == null) {
            return true;
        }
        // 提取泛型T的Class类型
        ParameterizedType superType = null;
        Class<? extends BodyPayload> parentClass = cls;

        while (true) {
            Type type = parentClass.getGenericSuperclass();
            if (type != null) {
                if (type instanceof ParameterizedType) {
                    superType = (ParameterizedType) type;
                    break;
                } else {
                    parentClass = (Class<? extends BodyPayload>) parentClass.getSuperclass();
                }
            } else {
                break;
            }
        }
        Class<?> actualType = (Class<?>) superType.getActualTypeArguments()[0];
        // isAssignableFrom also accepts subclasses of the declared argument.
        return actualType.isAssignableFrom(data.getClass());
    }

    private static <T> BodyPayload instantiate(Class<? extends BodyPayload> cls, T data) {
        if (!checkDataType(cls, data)) {
            // data is non-null here, because checkDataType returns true for null.
            LOGGER.error("data type {} is not supported by cls {}!", data.getClass(), cls);
            return null;
        }

        try {
            // The first public constructor is invoked with no arguments, so the class must expose
            // a public no-arg constructor first.
            BodyPayload protocolEntity = (BodyPayload) cls.getConstructors()[0].newInstance();
            protocolEntity.setBody(data);
            return protocolEntity;
        } catch (Exception e) {
            LOGGER.error("wrapImpl create protocol failed! ex " + e);
            return null;
        }
    }
}
