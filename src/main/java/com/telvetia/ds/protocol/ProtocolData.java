package com.telvetia.ds.protocol;

import java.io.Serializable;

/**
 * Tag interface for Protocol data entities.
 */
public interface ProtocolData extends Serializable {
}
