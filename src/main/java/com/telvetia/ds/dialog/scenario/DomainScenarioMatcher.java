/*
 * Matches each domain's NLU results against that domain's configured sub-scenarios. For each NLU
 * result it picks one sub-scenario, plus the lowest-id agent chain whose condition holds. init
 * fills the per-domain scenario map from the module's scenario loaders and must run before
 * matching, because matchSubScenario finds nothing for a domain that was not loaded. matchDomains
 * walks the domains, and matchDomain pairs each intent with the NLU entry at the same position.
 * matchSubScenario scores candidates by scenario state and intent, then drops those with no
 * satisfied chain condition through filterChains and matchCondition. The chosen chain id is
 * written into the context map scenarioChainIdMap, and per-domain results come back in domain
 * order.
 */
package com.telvetia.ds.dialog.scenario;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.nlu.Slot;
import com.telvetia.ds.common.scenario.config.AgentChain;
import com.telvetia.ds.common.scenario.config.DomainScenario;
import com.telvetia.ds.common.scenario.config.DomainSubScenario;
import com.telvetia.ds.common.scenario.config.ScenarioMatchInfo;
import com.telvetia.ds.common.scenario.loader.ScenarioLoader;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.module.ModuleLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainScenarioMatcher {
    public static final Logger logger = LoggerFactory.getLogger(DomainScenarioMatcher.class);

    /**
     * Eager single instance with a private constructor, so every caller of getInstance shares the
     * one scenario map.
     */
    private static final DomainScenarioMatcher instance = new DomainScenarioMatcher();
    /**
     * Keyed by the scenario loader's key, which matchSubScenario looks up by domain name; init
     * writes it and matching only reads it, without locking.
     */
    private final Map<String, DomainScenario> domainScenarios = new HashMap<>();

    private DomainScenarioMatcher() {

    }

    public static DomainScenarioMatcher getInstance() {
        return instance;
    }

    /**
     * A loader that returns null is left out, so its domain never matches. Calling init again
     * overwrites entries with the same key. The logged count is the total number of sub-scenarios
     * across domains, not the number of domains.
     */
    public void init() {
        long start = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<String, ScenarioLoader> entry : ModuleLoader.getInstance().getScenarioLoaders().entrySet()) {
            DomainScenario domainScenario = entry.getValue().load();
            if (domainScenario != null) {
                count += domainScenario.subScenarios.size();
                domainScenarios.put(entry.getKey(), domainScenario);
            }
        }
        logger.info("load scenario count {}, cost {}ms", count, System.currentTimeMillis() - start);
    }

    /**
     * Returns an insertion-ordered map in the order of toMatchDomains, leaving out domains with no
     * match, and never returns null. toMatchIntents must be parallel to toMatchDomains.
     */
    public Map<String, List<ScenarioMatchInfo>> matchDomains(ContextStore context, List<String> toMatchDomains,
                                                             List<List<String>> toMatchIntents) {
        Map<String, List<ScenarioMatchInfo>> domainScenarioMatchInfos = new LinkedHashMap<>();
        for (String domain : toMatchDomains) {
            // indexOf finds the first occurrence, so a domain listed twice reuses the first intent
            // list and its second result replaces the first under the same key.
            List<String> toMatchIntent = toMatchIntents.get(toMatchDomains.indexOf(domain));
            List<ScenarioMatchInfo> scenarioMatchInfos = matchDomain(context, domain, toMatchIntent);
            if (CollectionUtils.isEmpty(scenarioMatchInfos)) {
                continue;
            }
            domainScenarioMatchInfos.put(domain, scenarioMatchInfos);
        }
        return domainScenarioMatchInfos;
    }

    /**
     * Returns null when the context holds no NLU list for the domain; otherwise returns a possibly
     * empty list with one entry per intent that found a sub-scenario.
     */
    private List<ScenarioMatchInfo> matchDomain(ContextStore context, String domain, List<String> toMatchIntent) {
        List<ScenarioMatchInfo> scenarioMatchInfos = new ArrayList<>();
        //按领域进行子场景匹配
        List<NluInfo> domainNluInfoList =
                (List<NluInfo>) context.getAs("domainNluInfoMap", HashMap.class).get(domain);
        if (CollectionUtils.isEmpty(domainNluInfoList)) {
            return null;
        }
        // The same device scenario state is used for every intent of this domain.
        String scenarioState = context.getContextAs("deviceScenarioState", String.class);
        int nluSize = toMatchIntent.size();
        // Intent i is paired with the NLU entry at index i, so the NLU list must be at least as
        // long as the intent list.
        for (int i = 0; i < nluSize; i++) {
            String toMatchIntentStr = toMatchIntent.get(i);
            NluInfo nlu = domainNluInfoList.get(i);
            DomainSubScenario subScenario = matchSubScenario(context, scenarioState, domain, toMatchIntentStr, nlu);
            if (subScenario != null) {
                scenarioMatchInfos.add(new ScenarioMatchInfo(domain, subScenario, nlu));
            }
        }
        return scenarioMatchInfos;
    }

    private boolean matchesScenario(DomainSubScenario subScenario, String scenarioState) {
        if (subScenario.scenarios.contains(scenarioState)) {
            return true;
        }
        for (String scenarioConfig : subScenario.scenarios) {
            if (scenarioConfig.startsWith("@Prefix@") && scenarioState.startsWith(scenarioConfig.replace(
                    "@Prefix@", ""))) {
                return true;
            }
        }
        return false;
    }


    /**
     * @brief  匹配算法：domain已经匹配好了，匹配场景、意图、执行器链
     *
     * 使用不同的优先级：
     * 精确匹配意图及场景：优先级：2
     * 精确匹配意图，宽泛匹配场景：优先级：1
     * 宽泛匹配场景和意图：优先级：0
     * 如果优先级相同，则选择配置文件中更加靠下的。
     * 在确定好场景和意图后，再结合执行器链条件判断进行筛选。
     * **/
    private DomainSubScenario matchSubScenario(ContextStore context, String scenarioState, String domain,
                                               String intent, NluInfo nlu) {
        //获取该领域下所有的领域子场景配置文件
        DomainScenario domainScenario = domainScenarios.get(domain);
        // A domain with no loaded scenario config yields no match.
        if (domainScenario == null) {
            return null;
        }
        // toMatchSubScenarios and matchWeights are parallel lists, where index i of one always
        // describes index i of the other, and filterChains keeps them aligned.
        List<DomainSubScenario> toMatchSubScenarios = new ArrayList<>();
        List<Integer> matchWeights = new ArrayList<>();
        final int EXACT_MATCH = 2;    // 场景和意图都为具体值
        final int EXACT_INTENT = 1;   // 场景或意图之一为*
        final int WILDCARD_MATCH = 0; // 场景和意图都为*
        // 遍历子场景以初步匹配意图和场景
        for (DomainSubScenario subScenario : domainScenario.subScenarios) {
            // 检查通配符的优先级
            if (subScenario.scenarios.contains("*") && subScenario.intents.contains("*")) {
                // 场景和意图都是通配符，权重最低
                toMatchSubScenarios.add(subScenario);
                matchWeights.add(WILDCARD_MATCH);
            } else if (
                    (subScenario.scenarios.contains("*") && subScenario.intents.contains(intent)) ||
                    (matchesScenario(subScenario, scenarioState) && subScenario.intents.contains("*"))) {
                // 场景或意图之一为通配符，中等权重
                toMatchSubScenarios.add(subScenario);
                // The branches are tested in order. A sub-scenario with * in both lists scores 0
                // whatever else it lists, and one whose intents list both * and the exact intent,
                // with a matching scenario, scores 1 here rather than 2.
                matchWeights.add(EXACT_INTENT);
            } else if (matchesScenario(subScenario, scenarioState) && subScenario.intents.contains(intent)) {
                // 精确匹配意图和场景，最高权重
                toMatchSubScenarios.add(subScenario);
                // Reached only when neither list matched through *; the scenario may still match
                // through an @Prefix@ entry. Sub-scenarios that fit no branch are never
                // candidates.
                matchWeights.add(EXACT_MATCH);
            }
        }
        // 过滤链条件并记录ID，同时更新权重
        Map<DomainSubScenario, List<Integer>> chainIds = new HashMap<>();
        //筛选条件：不满足condition的场景
        filterChains(context, toMatchSubScenarios, matchWeights, chainIds, nlu);
        // 计算优先级较高和处于后面的场景
        DomainSubScenario matchingScenario = null;
        // Counted after filtering, so only candidates with at least one satisfied chain remain.
        int matchCount = matchWeights.size();
        if (matchCount > 1) {
            int maxWeight = -1; // 初始值设为较小的值
            int bestIndex = -1;
            for (int i = 0; i < matchWeights.size(); i++) {
                // Using >= lets a later candidate replace an earlier one of equal weight, so ties
                // go to the sub-scenario listed later in the config; with weights [1, 2, 2, 0] the
                // loop ends at index 2.
                int weight = matchWeights.get(i);
                // 当权重相同，则选择后面的场景
                if (weight >= maxWeight) {
                    maxWeight = weight;
                    bestIndex = i;
                }
            }
            // 选择具有最高优先级的场景
            if (bestIndex != -1) {
                matchingScenario = toMatchSubScenarios.get(bestIndex);
            }
        } else if(matchCount > 0) {
            // 如果只有一个，则直接选择
            matchingScenario = toMatchSubScenarios.get(0);
        }
        //获取已匹配的，应执行的链条
        if (matchingScenario != null) {
            // Never null here, because filterChains removed every candidate that recorded no chain
            // id.
            List<Integer> matchingChainIds = chainIds.get(matchingScenario);
            // 按id升序排序chain
            matchingChainIds.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return compareScores(o1, o2);
                }

                private int compareScores(Integer o1, Integer o2) {
                    if (o1 < o2) {
                        return -1;
                    } else if (o1 == o2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            // The map lives in the request context and is created on first use; later matches in
            // the same request add to it, keyed by sub-scenario.
            @SuppressWarnings("unchecked") Map<DomainSubScenario, Integer> scenarioChainIdMap =
                    context.getAs("scenarioChainIdMap", HashMap.class);
            if (scenarioChainIdMap == null) {
                scenarioChainIdMap = new HashMap<>();
                context.put("scenarioChainIdMap", scenarioChainIdMap);
            }
            // After the ascending sort, index 0 holds the smallest id among the chains whose
            // condition held; ids [5, 2] give 2.
            scenarioChainIdMap.put(matchingScenario, matchingChainIds.get(0));
        }
        return matchingScenario;
    }

    /**
     * Keeps only candidates with at least one chain whose condition holds for this NLU result. The
     * ids of all such chains are recorded per candidate in chainIds, because every chain is
     * checked, not just the first that matches.
     */
    private void filterChains(ContextStore context, List<DomainSubScenario> toMatchSubScenarios,
                              List<Integer> matchWeights, Map<DomainSubScenario, List<Integer>> chainIds,
                              NluInfo nlu) {
        //条件中不匹配的场景
        List<DomainSubScenario> needRemove = new ArrayList<>();
        //条件中不匹配的场景下标
        List<Integer> needRemoveIndex = new ArrayList<>();
        //通过condition进行匹配
        for (int idx = 0; idx < toMatchSubScenarios.size(); idx++) {
            DomainSubScenario toMatchSubScenario = toMatchSubScenarios.get(idx);
            boolean matchChain = false;
            for (int idy = 0; idy < toMatchSubScenario.chains.size(); idy++) {
                AgentChain agentChain = toMatchSubScenario.chains.get(idy);
                //判断nlu中的condition是否满足条件
                if (matchCondition(context, agentChain.condition, nlu)) {
                    matchChain = true;
                    List<Integer> idList = chainIds.get(toMatchSubScenario);
                    if (idList == null) {
                        idList = new ArrayList<>();
                        chainIds.put(toMatchSubScenario, idList);
                    }
                    idList.add(agentChain.id);
                }
            }
            if (!matchChain) {
                needRemove.add(toMatchSubScenario);
                needRemoveIndex.add(idx);
            }
        }
        // Candidates are removed here by equality, and their weights are removed by position
        // below.
        toMatchSubScenarios.removeAll(needRemove);
        // 按下标从后往前移除对应的权重，保持与场景列表对齐
        for (int i = needRemoveIndex.size() - 1; i >= 0; i--) {
            // The int cast picks remove(int index) instead of remove(Object). Going from the
            // highest index down keeps the lower indices valid, so removing indices [0, 2] from
            // [2, 1, 0] leaves [1].
            matchWeights.remove((int) needRemoveIndex.get(i));
        }
    }

    /** condition中有以下的配置形式
     *   1. 槽位的有无：
     *      $NS_EXIST$.channel、$NS_NOT_EXIST$.channel - 是否有槽位channel
     *      $NS_EXIST$.app_name[common_name]、$NS_EXIST$.app_name[abbreviation]是否有槽位app_name且
     *      取值在common_name/abbreviation中
     *   2. 复杂表达式
     *      使用 || 表示或，使用 * 表示且
     *
     *   有一个执行顺序链的condition满足，则认为匹配
     * **/
    private boolean matchCondition(ContextStore context, String condition, NluInfo nlu) {
        // 检查空的条件
        if (StringUtils.isBlank(condition)) {
            // A blank or null condition always holds, so a chain without one matches any NLU
            // result.
            return true;
        }
        // 拆分多个条件进行检查
        List<String> checkedConditionList = new ArrayList<>();
        // A condition containing || is split into parts and holds if any part holds; a part
        // containing * is evaluated recursively as an AND group. Parts are not trimmed, so spaces
        // around || stop the prefixes from matching. For example,
        // $NS_EXIST$.channel||$NS_NOT_EXIST$.app_name holds when a channel slot exists or no
        // app_name slot does.
        if (condition.contains("||")) {
            // 使用 OR 检查多个条件
            checkedConditionList.addAll(Arrays.asList(condition.split("\\|\\|")));
            for (String checkedCondition : checkedConditionList) {
                if (isCompound(checkedCondition)) {
                    // 复合条件
                    if (matchCondition(context, checkedCondition, nlu)) {
                        return true;
                    }
                } else {
                    // The partial prefix turns on substring value matching. Parts with an
                    // unrecognised prefix are skipped and cannot make the condition true.
                    if (checkedCondition.startsWith("$NS_EXIST$.")
                            || checkedCondition.startsWith("$NS_EXIST_PARTIAL$.")) {
                        //普通条件,槽位存在
                        boolean isPartial = checkedCondition.startsWith("$NS_EXIST_PARTIAL$.");
                        String slotConfig =
                                isPartial ? checkedCondition.replace("$NS_EXIST_PARTIAL$.", "") :
                                        checkedCondition.replace("$NS_EXIST$.", "");
                        Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                        // 如果存在匹配，则返回 true
                        if (hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), isPartial, nlu.slotList)) {
                            return true;
                        }
                    } else if (checkedCondition.startsWith("$NS_NOT_EXIST$.")) {
                        //普通条件,槽位不存在
                        String slotConfig = checkedCondition.replace("$NS_NOT_EXIST$.", "");
                        Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                        // Not-exist always uses exact value matching, so
                        // $NS_NOT_EXIST$.app_name[x] holds unless an app_name slot has exactly the
                        // value x.
                        if (!hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), false, nlu.slotList)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // 处理 AND 逻辑
            if (condition.contains("*")) {
                //复杂条件
                checkedConditionList.addAll(Arrays.asList(condition.split("\\*")));
                // In an AND group, every exist part must match and every not-exist part must fail
                // to match. Parts with an unknown prefix are ignored, so a group made only of such
                // parts holds.
                for (String checkedCondition : checkedConditionList) {
                    if (checkedCondition.startsWith("$NS_EXIST$.")
                            || checkedCondition.startsWith("$NS_EXIST_PARTIAL$.")) {
                        //普通条件,槽位存在
                        String slotConfig =
                                checkedCondition.startsWith("$NS_EXIST$.") ? checkedCondition.replace("$NS_EXIST$.",
                                        "") : checkedCondition.replace("$NS_EXIST_PARTIAL$.", "");
                        Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                        boolean isPartial = checkedCondition.startsWith("$NS_EXIST_PARTIAL$.");
                        // 检查是否有任何一个不匹配，则返回 false
                        if (!hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), isPartial, nlu.slotList)) {
                            return false;
                        }
                    } else if (checkedCondition.startsWith("$NS_NOT_EXIST$.")) {
                        //普通条件,槽位不存在
                        String slotConfig = checkedCondition.replace("$NS_NOT_EXIST$.", "");
                        Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                        // 检查是否任意一个不匹配
                        if (hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), false, nlu.slotList)) {
                            return false;
                        }
                    }
                }
                // Reached only when no part failed.
                return true;
            } else {
                // A single condition with none of the three prefixes falls through to false,
                // unlike in the AND group, where such a part is ignored.
                if (condition.startsWith("$NS_EXIST$.")) {
                    //普通条件,槽位存在
                    String slotConfig = condition.replace("$NS_EXIST$.", "");
                    Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                    if (hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), false, nlu.slotList)) {
                        return true;
                    }
                } else if (condition.startsWith("$NS_NOT_EXIST$.")) {
                    //普通条件,槽位不存在
                    String slotConfig = condition.replace("$NS_NOT_EXIST$.", "");
                    Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                    if (!hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), false, nlu.slotList)) {
                        return true;
                    }
                } else if (condition.startsWith("$NS_EXIST_PARTIAL$.")) {
                    //普通条件,槽位存在
                    String slotConfig = condition.replace("$NS_EXIST_PARTIAL$.", "");
                    Pair<String, List<String>> slotConfigPair = parseSlotExpression(slotConfig);
                    // Only the partial form passes true, which makes each listed value a substring
                    // test against the slot value.
                    if (hasSlotMatch(slotConfigPair.getLeft(), slotConfigPair.getRight(), true, nlu.slotList)) {
                        return true;
                    }
                }
            }
        }
        // Also the result when every OR part failed.
        return false;
    }

    /**
     * With no values given, returns true if any slot has the type. Otherwise a slot of that type
     * must have a value equal to one listed, or, with the flag set, a value containing a listed
     * one. The flag only switches to substring matching, so case still matters; values [music]
     * match slot value music player only with the flag set.
     */
    private boolean hasSlotMatch(String type, List<String> values, boolean ignoreCase, List<Slot> slotList) {
        // 不需要检查槽位的值
        if (CollectionUtils.isEmpty(values)) {
            for(Slot slot: slotList) {
                if (slot.slotType.equals(type)) {
                    return true;
                }
            }
        } else {
            // 需要检查槽位的具体值
            for(Slot slot: slotList) {
                if (slot.slotType.equals(type)) {
                    if (ignoreCase) {
                        // 增加槽位匹配模糊检查
                        for(String value: values) {
                            if (slot.slotValue.contains(value)) {
                                return true;
                            }
                        }
                    } else {
                        if (values.contains(slot.slotValue)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits app_name[common_name|abbreviation] into app_name and [common_name, abbreviation],
     * stripping every [ and ] after the type before splitting on |. Without a bracket, the whole
     * text is the slot type and the value list is null.
     */
    private Pair<String, List<String>> parseSlotExpression(String slotConfig) {
        // 检查是否包含方括号，即是否需要检查槽位的值
        if (slotConfig.contains("[")) {
            // 例如：slot1[value1|value2]，提取 slot1 和 [value1|value2]
            String slotType = slotConfig.substring(0, slotConfig.indexOf("["));
            // 进一步提取方括号中的值列表
            List<String> values = Arrays.asList(
                    slotConfig.substring(slotType.length()).replace("[", "").replace("]", "").split("\\|"));
            return new ImmutablePair<>(slotType, values);
        } else {
            // 例如: slot1，不需要检查具体的值
            return new ImmutablePair<>(slotConfig, null);
        }
    }
    /**
     * True when the text contains || or *, the same separators matchCondition splits on.
     */
    private boolean isCompound(String condition) {
        if (!condition.contains("||") && !condition.contains("*")) {
            return false;
        }
        return true;
    }
}
