/*
 * Stand-in for the Telvetia agent platform library, which no registry serves: the function matrix.
 * It asks the vehicle data for the functions of the NLU results; a function the vehicle reports
 * as "0" (not available on this car) is removed from the results.
 */
package com.telvetia.ai.voice.platform.agent.api.functionMatrix;

import com.telvetia.ai.voice.platform.agent.api.bean.FunctionGuidanceNluBean;
import com.telvetia.ai.voice.platform.agent.api.function.FunctionCodec;
import com.telvetia.ai.voice.platform.agent.api.functionMatrix.bean.FuncGuidanceResBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionDeviceMappingManager {
    public static final String NOT_AVAILABLE = "0";

    private static final FunctionDeviceMappingManager INSTANCE = new FunctionDeviceMappingManager();

    private volatile DataQueryInterface dataQuery;

    public static FunctionDeviceMappingManager getInstance() {
        return INSTANCE;
    }

    public void setDataQuery(DataQueryInterface dataQuery) {
        this.dataQuery = dataQuery;
    }

    /**
     * @return the guidance for these NLU results, or null when none applies
     */
    public FuncGuidanceResBean judgeNluIsFunctionalGuidance(List<String> nluList, Map<String, Object> context) {
        if (dataQuery == null || nluList == null || nluList.isEmpty()) {
            return null;
        }
        List<String> functions = new ArrayList<>();
        for (String nlu : nluList) {
            functions.add(FunctionCodec.decode(nlu).getFunctionName());
        }
        Map<String, String> vehicleData = dataQuery.query(functions);
        List<FunctionGuidanceNluBean> changes = new ArrayList<>();
        for (int i = 0; i < nluList.size(); i++) {
            if (vehicleData != null && NOT_AVAILABLE.equals(vehicleData.get(functions.get(i)))) {
                changes.add(new FunctionGuidanceNluBean(1, nluList.get(i), null));
            }
        }
        if (changes.isEmpty()) {
            return null;
        }
        Map<String, Object> res = new HashMap<>();
        res.put("func_guidance_res_key", changes);
        return new FuncGuidanceResBean("func_guidance_nlu", res);
    }
}
