/*
 * Stand-in for the Telvetia NLU base library, which no registry serves: the request to the NLU engine.
 */
package com.telvetia.ai.voice.nlu.base.entity.request;

import java.util.List;
import java.util.Map;

public class NluRequest {
    public String env;
    public String carType;
    public String scenario;
    public String requestId;
    public String deviceId;
    public String query;
    public String wholeQuery;
    public boolean useStreamAsr;
    public String speakerPosition;
    public CarCurrentPosition carCurrentPosition;
    public List<PreviousTtsEx> previousTtsEx;
    public Map<String, Object> extraInfo;

    public static class CarCurrentPosition {
        public String carCurrentCounty;
        public String carCurrentStreet;
        public String carCurrentCity;
    }
}
