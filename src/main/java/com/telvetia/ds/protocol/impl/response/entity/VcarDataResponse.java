/*
 * A response wrapper whose data is a VcarData record.
 */
package com.telvetia.ds.protocol.impl.response.entity;

import com.telvetia.ds.protocol.impl.request.entity.VcarData;

public class VcarDataResponse extends AbstractResponse<VcarData> {
}
