/*
 * Turns NLU function strings into NluInfo records. Each record's domain is chosen from the
 * string's prefix, and its intent and slots are filled from FunctionCodec's decoding.
 * parseNluStrings handles a flat list for one sub-query by delegating each string to parseNluInfo.
 * parseSubQueryResults repeats the same prefix rules inline for every sub-query result and adds a
 * warning for llm strings. Both methods append each record to the caller's flat list and to a
 * per-domain bucket in the caller's map. isFullduplexDelayed is a separate check on the context's
 * full-duplex delay state.
 */
package com.telvetia.ds.nlu.request;

import com.telvetia.ai.voice.nlu.base.entity.response.NluSubQueryResult;
import com.telvetia.ai.voice.platform.agent.api.function.FunctionCodec;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.nlu.Slot;
import com.telvetia.ds.common.entity.status.DelayListeningStatus;
import com.telvetia.ds.common.tool.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NluInfoParser {
    private static final Logger logger = LoggerFactory.getLogger(NluInfoParser.class);

    /**
     * Both output collections belong to the caller and are only appended to, never cleared.
     * Calling this for several sub-queries in turn therefore accumulates all of them, and every
     * record from one call gets the subQuery and subQueryId passed here.
     */
    public static void parseNluStrings(List<String> nluStrList,
                                       Map<String, List<NluInfo>> domainNluInfoMap,
                                       List<NluInfo> wholeNluResults,
                                       String subQuery, int subQueryId) {
        // An empty list returns before either output is touched.
        if (CollectionUtils.isEmpty(nluStrList)) {
            return;
        }
        for (String nluStr : nluStrList) {
            // Blank strings produce no record, so the outputs can end up shorter than the input
            // list.
            if (StringUtils.isBlank(nluStr)) {
                continue;
            }
            NluInfo nluInfo = parseNluInfo(nluStr, subQuery, subQueryId);
            // For inputs starting with weather, then a blank, then phone, wholeNluResults gains
            // two records in that order, and the map gains a weather bucket and a call bucket with
            // one record each.
            wholeNluResults.add(nluInfo);

            //添加到domain对应的map中
            List<NluInfo> nluInfoList = domainNluInfoMap.get(nluInfo.domain);
            // Buckets are created on the first record of each domain, so the map holds only
            // domains that occurred. A string seen twice yields two separate records in both
            // outputs.
            if (nluInfoList == null) {
                nluInfoList = new ArrayList<>();
                domainNluInfoMap.put(nluInfo.domain, nluInfoList);
            }
            nluInfoList.add(nluInfo);
        }
    }

    /**
     * Builds one record with an empty slot list, then picks the domain by the first prefix that
     * matches, in the order shown. The checks are case-sensitive startsWith tests, so a string
     * beginning with navigate also counts as navi, and a string matching none of them falls to dc.
     */
    public static NluInfo parseNluInfo(String nluStr, String subQuery, int subQueryId) {
        NluInfo nluInfo = new NluInfo();
        nluInfo.subQuery = subQuery;
        nluInfo.subQueryId = subQueryId;
        nluInfo.slotList = new ArrayList<>();
        nluInfo.nluStr = nluStr;
        if (nluStr.startsWith("phone")) {
            // Strings starting with phone are filed under the call domain.
            nluInfo.domain = "call";
        } else if (nluStr.startsWith("weather")) {
            nluInfo.domain = "weather";
        } else if (nluStr.startsWith("media")) {
            nluInfo.domain = "media";
        } else if (nluStr.startsWith("navi")) {
            nluInfo.domain = "navi";
        } else if (nluStr.startsWith("llm") || nluStr.startsWith("$llm$")) {
            // String.replace removes every occurrence of $llm$, not only the leading one. The
            // stripped text also replaces nluStr, so decoding and later readers see it without the
            // marker. A string starting with plain llm is left unchanged unless it contains the
            // marker elsewhere.
            nluStr = nluStr.replace("$llm$", "");
            nluInfo.nluStr = nluStr;
            nluInfo.domain = "llm";
        } else {
            nluInfo.domain = "dc";
        }
        // Decoding runs on the possibly stripped string: the function name becomes the intent, and
        // each decoded parameter becomes one Slot, in the map's iteration order.
        FunctionCodec codec = FunctionCodec.decode(nluStr);
        nluInfo.intent = codec.getFunctionName();
        for (Map.Entry<String, String> entry : codec.getParams().entrySet()) {
            nluInfo.slotList.add(new Slot(entry.getKey(), entry.getValue()));
        }
        return nluInfo;
    }

    /**
     * Returns true only when the isFullduplex attribute is Boolean.TRUE and the
     * delayListeningStatus context value equals the delay-listening phase constant. Each test
     * calls equals on a non-null boxed constant, so a missing value gives false instead of
     * throwing on unboxing.
     */
    public static boolean isFullduplexDelayed(ContextStore context) {
        // 全双工延时
        if (Boolean.TRUE.equals(context.getAs("isFullduplex", Boolean.class)) && Integer.valueOf(DelayListeningStatus.DELAY_LISTENING_PHASE).equals(context.getContextAs("delayListeningStatus", Integer.class))) {
            //延时
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param results NLU返回结果的subqueryresult
     * @param domainNluInfoMap 返回domain2NluRstMap
     * @param wholeNluResults 返回nluFuncRstList
     * @param splittedBySemicolon 是否按照;来分割，为false时遇到llm结果会输出警告
     */
    public static void parseSubQueryResults(List<NluSubQueryResult> results,
                                            Map<String, List<NluInfo>> domainNluInfoMap,
                                            List<NluInfo> wholeNluResults,
                                            boolean splittedBySemicolon) {
        // Outputs behave as in parseNluStrings, except that subQuery and subQueryId come from each
        // result. Results whose function list is empty are skipped.
        if (CollectionUtils.isEmpty(results)) {
            return;
        }

        for (NluSubQueryResult nluSubQueryResult : results) {
            List<String> nluFuncs = nluSubQueryResult.nluFuncs;
            if (CollectionUtils.isEmpty(nluFuncs)) {
                continue;
            }

            for (String nluFuncStr : nluFuncs) {
                NluInfo nluInfo = new NluInfo();
                nluInfo.subQueryId = nluSubQueryResult.subQueryId;
                nluInfo.subQuery = nluSubQueryResult.subQuery;
                nluInfo.slotList = new ArrayList<>();
                // Unlike parseNluStrings, blank strings are not filtered here. An empty string
                // matches no prefix and goes to dc, and a null entry throws at the first
                // startsWith.
                nluInfo.nluStr = nluFuncStr;
                if (nluFuncStr.startsWith("phone")) {
                    nluInfo.domain = "call";
                } else if (nluFuncStr.startsWith("weather")) {
                    nluInfo.domain = "weather";
                } else if (nluFuncStr.startsWith("media")) {
                    nluInfo.domain = "media";
                } else if (nluFuncStr.startsWith("navi")) {
                    nluInfo.domain = "navi";
                } else if (nluFuncStr.startsWith("llm") || nluFuncStr.startsWith("$llm$")) {
                    nluFuncStr = nluFuncStr.replace("$llm$", "");
                    nluInfo.nluStr = nluFuncStr;
                    nluInfo.domain = "llm";
                    // Stripping matches parseNluInfo; the warning is logged once per llm string,
                    // and only when the caller reports that the results were not split by
                    // semicolon.
                    if (!splittedBySemicolon) {
                        logger.warn("maybe somewhere error. NLU returns llmXXXXXXX");
                    }
                } else {
                    nluInfo.domain = "dc";
                }
                FunctionCodec codec = FunctionCodec.decode(nluFuncStr);
                nluInfo.intent = codec.getFunctionName();
                for (Map.Entry<String, String> entry : codec.getParams().entrySet()) {
                    nluInfo.slotList.add(new Slot(entry.getKey(), entry.getValue()));
                }
                // Each record is appended to the flat list before its domain bucket, which keeps
                // the flat list in sub-query order, then function order.
                wholeNluResults.add(nluInfo);

                //添加到domain对应的map中
                List<NluInfo> nluInfoList = domainNluInfoMap.get(nluInfo.domain);
                if (nluInfoList == null) {
                    nluInfoList = new ArrayList<>();
                    domainNluInfoMap.put(nluInfo.domain, nluInfoList);
                }
                nluInfoList.add(nluInfo);
            }

        }

    }

}
