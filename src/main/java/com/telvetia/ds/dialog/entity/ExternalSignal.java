/*
 * Public-field data record for an external signal, with the same fields as ExternalScenario except
 * the id.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.entity.IData;

import java.util.Map;

public class ExternalSignal implements IData {
    public String state;
    public String tts;
    public boolean isThirdParty;//是否为第三方
    public Map<String, Object> paramMap;//参数表
}
