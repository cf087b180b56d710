/*
 * Vehicle-side data gateway: accepts tests whether an implementation handles a given VcarData, and
 * the factories build one from a signal with one event or several.
 */
package com.telvetia.ds.gateway;

import com.telvetia.ds.protocol.impl.request.entity.VcarData;

import java.util.List;

/**
 * 车端抽象接口
 */
public interface VcarDataGateway {

    boolean accepts(VcarData vcarData);

    VcarData createData(String signal, String event);

    VcarData createDataList(String signal, List<String> events);

}
