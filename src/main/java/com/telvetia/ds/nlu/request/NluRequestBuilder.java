/*
 * Builds an NLU request from the dialog context and hands it, with the caller's callback, to the
 * injected INluExService. startNluRequest drives the flow. buildRequest parses a JSON template and
 * overwrites its fields from context attributes and context values. It then attaches the previous
 * turn's sub-query TTS through createPreviousTtsEx and adds option lists for the current device
 * scenario state through fillContextOptions. Building removes contextSubTtsList from the context,
 * so a stored TTS list is used only by the first request built after it is set. Timeline events
 * are reported around the service call.
 */
package com.telvetia.ds.nlu.request;

import com.telvetia.ai.voice.nlu.base.entity.request.NluRequest;
import com.telvetia.ai.voice.nlu.base.entity.request.PreviousSubQueryTts;
import com.telvetia.ai.voice.nlu.base.entity.request.PreviousTtsEx;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.cache.ReportKey;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.context.ContextSubTTS;
import com.telvetia.ds.common.entity.domains.GpsLocation;
import com.telvetia.ds.common.entity.domains.call.ContactNumberInfo;
import com.telvetia.ds.common.entity.domains.media.VideoInfo;
import com.telvetia.ds.common.entity.domains.navi.Poi;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.nlu.INluExCallback;
import com.telvetia.ds.nlu.INluExService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NluRequestBuilder {
    private static final Logger logger = LoggerFactory.getLogger(NluRequestBuilder.class);

    /**
     * Receives every built request; it is set once through the constructor.
     */
    private final INluExService nluService;

    public NluRequestBuilder(INluExService nluService) {
        this.nluService = nluService;
    }

    /**
     * The steps run in this order: build the request, log it as JSON, report the start event, call
     * the service, then log the elapsed milliseconds and report the end event. The logged cost and
     * the end event bracket only the getNluExImpl call itself.
     */
    public void startNluRequest(ContextStore context, INluExCallback callback) {
        NluRequest request = buildRequest(context);
        logger.info("nluRequest {}", GsonUtils.toJson(request));
        // 埋点：处理NLU开始
        ReportKey.TimelineEvent.PROCESS_NLU_START.report();
        long currTime = System.currentTimeMillis();
        nluService.getNluExImpl(request, callback);
        logger.info("getNluExImpl cost {}ms", (System.currentTimeMillis() - currTime));
        // 埋点：处理NLU结束
        ReportKey.TimelineEvent.PROCESS_NLU_END.report();
    }

    /**
     * Parsing the template gives an object whose six scalar fields are each reassigned below from
     * the context, possibly to null. The template's empty carCurrentPosition object supplies the
     * nested position that the GPS block writes into.
     */
    private NluRequest buildRequest(ContextStore context) {
        // 请求模板，其中字段随后由上下文覆盖
        String requestJson = "{\n" +
                "  \"carType\": \"TELVETIA_FREE_3011\",\n" +
                "  \"scenario\": \"INTENTGROUP_TOPLEVEL\",\n" +
                "  \"requestId\": \"571234789213023040230\",\n" +
                "  \"query\": \"1加1等于多少\",\n" +
                "  \"speakerPosition\": \"driver_side\",\n" +
                "  \"deviceId\": \"NJC678MVD480SJ\",\n" +
                "  \"carCurrentPosition\": {}\n" +
                "}";

        NluRequest nluRequest = GsonUtils.fromJson(requestJson, NluRequest.class);
        // isOnline must be present in the context, because the condition unboxes it. Online
        // requests take env from the attributes; all others get offline.
        nluRequest.env = context.getContextAs("isOnline", Boolean.class) ? context.getAs("env", String.class) : "offline";
        nluRequest.extraInfo = new HashMap<>();
        String reqId = context.getAs("reqId", String.class);
        // reqId also keys the request cache; when the cached entry carries the isNoWakeupTime
        // extra, taskDataSource is set to KWS.
        if (DialogRequestCache.getInstance().getDialogRequestParam(reqId).hasExtra("isNoWakeupTime")) {
            nluRequest.extraInfo.put("taskDataSource", "KWS");
        }
        // wholeQuery is always the complete query, while query below depends on the streaming
        // mode.
        nluRequest.wholeQuery = context.getAs("query", String.class);
        // 检查是否使用增量Asr结果进行Nlu
        if (Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class))) {
            nluRequest.useStreamAsr = true;
            String needNluExQuery = context.getAs("needNluExToProcessQuery", String.class);
            // 如果为null或者为空字符串，则设置为空串，而不是null
            nluRequest.query = StringUtils.isBlank(needNluExQuery) ? "" : needNluExQuery;
            // The stream results are read as a raw ArrayList and stored in extraInfo under
            // streamAsrResult as they are.
            List<String> streamAsrResultList = context.getAs("allStreamAsrResults", ArrayList.class);
            nluRequest.extraInfo.put("streamAsrResult", streamAsrResultList);
        } else {
            // This branch is also reached when useStreamAsr is absent, since only Boolean.TRUE
            // selects streaming. Here query and wholeQuery both come from the query attribute.
            nluRequest.useStreamAsr = false;
            // 设置query
            nluRequest.query = context.getAs("query", String.class);
        }

        nluRequest.requestId = reqId;
        nluRequest.deviceId = context.getContextAs("deviceId", String.class);
        nluRequest.carType = context.getContextAs("deviceType", String.class);
        nluRequest.scenario = context.getContextAs("deviceScenarioState", String.class);
        nluRequest.speakerPosition = context.getContextAs("soundLocation", String.class);
        GpsLocation gps = context.getAs("extraCurrentGps", GpsLocation.class);
        // Without GPS, the position stays the empty template object. With GPS, district, address
        // and cityName fill county, street and city.
        if (gps != null) {
            nluRequest.carCurrentPosition.carCurrentCounty = gps.district;
            nluRequest.carCurrentPosition.carCurrentStreet = gps.address;
            nluRequest.carCurrentPosition.carCurrentCity = gps.cityName;
        }
        String prevReqId = context.getContextAs("prevReqId", String.class);
        List<ContextSubTTS> contextSubTTSList = context.getContextAs("contextSubTtsList", ArrayList.class);
        // This list is always empty or holds one element. Because contextSubTtsList is removed
        // from the context right after, a second build without a newly stored list sends it empty.
        nluRequest.previousTtsEx = new ArrayList<>();
        PreviousTtsEx previousTtsEx = createPreviousTtsEx(prevReqId, contextSubTTSList);
        if (previousTtsEx != null) {
            nluRequest.previousTtsEx.add(previousTtsEx);
        }

        // 获取完contextSubTTSList就删除
        context.removeContext("contextSubTtsList");

        // Option lists are added last, into the same extraInfo map that may already hold
        // taskDataSource and streamAsrResult.
        fillContextOptions(context, nluRequest.extraInfo);
        return nluRequest;
    }

    /**
     * Returns null, after logging which input was missing, when prevReqId is blank or no TTS was
     * stored. Otherwise each stored entry becomes one PreviousSubQueryTts in the same order, so
     * prevReqId r1 with two entries yields one object holding two items.
     */
    private PreviousTtsEx createPreviousTtsEx(String prevReqId, List<ContextSubTTS> contextSubTTSList) {
        if (StringUtils.isBlank(prevReqId)) {
            logger.info("no prevReqId when createPreviousTtsEx.");
            return null;
        }

        if (CollectionUtils.isEmpty(contextSubTTSList)) {
            logger.info("no prevTTS for prevReqId {}", prevReqId);
            return null;
        }

        PreviousTtsEx previousTtsEx = new PreviousTtsEx();
        previousTtsEx.previousRequestId = prevReqId;
        previousTtsEx.previousTtsText = new ArrayList<>();
        for (ContextSubTTS contextSubTTS : contextSubTTSList) {
            PreviousSubQueryTts previousSubQueryTts = new PreviousSubQueryTts();
            previousSubQueryTts.subQueryId = contextSubTTS.subQueryId;
            previousSubQueryTts.subQueryTts = contextSubTTS.subQueryTts;
            previousTtsEx.previousTtsText.add(previousSubQueryTts);
        }

        return previousTtsEx;
    }

    /**
     * Picks at most one option key from deviceScenarioState: videoOptions, callOptions or
     * naviPoiOptions. The chosen key is filled with the simplified form of every stored item. Any
     * other state adds nothing, and an empty stored list only logs a warning.
     */
    private void fillContextOptions(ContextStore context, Map<String, Object> extraInfo) {
        try {
            String deviceScenarioState = context.getContextAs("deviceScenarioState", String.class);
            if ("State.VIDEO_OPTIONS".equals(deviceScenarioState)) {
                // The list comes back as a raw ArrayList, so an element of another type fails with
                // ClassCastException only inside the loop, where the catch below logs it.
                List<VideoInfo> videos = context.getContextAs("onlineVideosList", ArrayList.class);
                if (!CollectionUtils.isEmpty(videos)) {
                    List<Object> videoOptions = new ArrayList<>();
                    for (VideoInfo videoInfo : videos) {
                        videoOptions.add(videoInfo.createSimplifyVideoInfo());
                    }
                    // Each key is put only after its loop completes, so a failure partway leaves
                    // the key absent rather than partly filled.
                    extraInfo.put("videoOptions", videoOptions);
                } else {
                    logger.warn("no VIDEO_OPTIONS data when  when {}.", deviceScenarioState);
                }
            } else if ("State.CALL_CONTACT_NUMBER_OPTIONS".equals(deviceScenarioState) || "State.CALL_CONTACT_NAME_OPTIONS".equals(deviceScenarioState)) {
                // 提取打电话联系人和号码列表
                List<ContactNumberInfo> contactNumberInfos = context.getContextAs("callPhoneNumberList", ArrayList.class);
                // The number-choice and name-choice states both read the same callPhoneNumberList.
                if (CollectionUtils.isEmpty(contactNumberInfos)) {
                    logger.warn("no CONTACT_NUMBER_OPTIONS data when {}.", deviceScenarioState);
                } else {
                    List<Object> callOptions = new ArrayList<>();
                    for (ContactNumberInfo contactNumberInfo : contactNumberInfos) {
                        callOptions.add(contactNumberInfo.createSimplifyContactNumberInfo());
                    }
                    extraInfo.put("callOptions", callOptions);
                }
            } else if ("State.NAVI_POI_OPTIONS".equals(deviceScenarioState) || "State.NAVI_POI_ONE_OPTION".equals(deviceScenarioState)
                    || "State.NAVI_FAVORITE_POI_ONE_OPTION".equals(deviceScenarioState) || "State.NAVI_FAVORITE_POI_OPTIONS".equals(deviceScenarioState)
                    || "State.NAVI_ADD_VIA_POI_ONE_OPTION".equals(deviceScenarioState) || "State.NAVI_ADD_VIA_POI_OPTIONS".equals(deviceScenarioState)
                    || "State.NAVI_DEL_VIA_POI_OPTIONS".equals(deviceScenarioState)) {
                // 提取地图搜索结果数据列表
                List<Poi> naviPois = context.getContextAs("naviPoisList", ArrayList.class);
                // Seven navi states, covering plain, favorite and via-point choices, share the
                // naviPoisList source and the naviPoiOptions key.
                if (!CollectionUtils.isEmpty(naviPois)) {
                    List<Object> naviOptions = new ArrayList<>();
                    for (Poi naviPoi : naviPois) {
                        naviOptions.add(naviPoi.createSimplifyPoi());
                    }
                    extraInfo.put("naviPoiOptions", naviOptions);
                } else {
                    logger.warn("no NAVI_POI_OPTIONS data when {}.", deviceScenarioState);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so buildRequest still returns the request with
            // whatever extras were already put.
            logger.error("prepareContextDataOptions ex", e);
        }
    }
}
