/*
 * A response wrapper that stores the given DsResult as its data.
 */
package com.telvetia.ds.protocol.impl.response.entity;

import com.telvetia.ds.protocol.entity.DsResult;

public class DsResponse extends AbstractResponse<DsResult> {
    public DsResponse(DsResult dsResult) {
        this.data = dsResult;
    }
}
