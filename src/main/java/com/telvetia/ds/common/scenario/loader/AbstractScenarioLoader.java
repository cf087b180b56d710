/*
 * Loads a DomainScenario from a JSON classpath resource whose path a subclass supplies, then
 * rewrites each sub-scenario in place. load parses the resource through GsonUtils. For every
 * sub-scenario it first turns raw default result maps into AgentResultItem lists, then expands a
 * tpl_defaults macro reference into a fresh default list and drops the macro map. Any failure,
 * including a missing resource or an undefined macro key, is logged and becomes a null return.
 */
package com.telvetia.ds.common.scenario.loader;

import com.google.gson.stream.JsonReader;
import com.telvetia.ds.common.scenario.config.AgentChain;
import com.telvetia.ds.common.scenario.config.AgentResultItem;
import com.telvetia.ds.common.scenario.config.DomainScenario;
import com.telvetia.ds.common.scenario.config.DomainSubScenario;
import com.telvetia.ds.common.tool.GsonUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScenarioLoader implements ScenarioLoader {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public DomainScenario load() {
        String path = getConfigPath();
        logger.info("load scenario config {}", path);
        // A missing resource makes getResourceAsStream return null, and the InputStreamReader
        // constructor then throws NullPointerException, which the catch below turns into a null
        // result.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(path)) {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
            DomainScenario domainScenario = GsonUtils.fromJson(jsonReader, DomainScenario.class);
            processScenario(domainScenario);
            return domainScenario;
        } catch (Exception e) {
            logger.error("domain scenario load ex ", e);
            return null;
        }
    }

    /**
     * Returns a resource path that is resolved through this class's class loader.
     */
    protected abstract String getConfigPath();

    // 对agent result 进行Entity化
    private void processScenario(DomainScenario domainScenario) {
        if (domainScenario == null) {
            return;
        }

        // The order matters: if expandMacros ran first, processSubScenario would cast the
        // AgentResultItem entries it built to Map and fail. A null subScenarios or chains list
        // throws NullPointerException, which load catches.
        for (DomainSubScenario subScenario : domainScenario.subScenarios) {
            processSubScenario(subScenario);
            expandMacros(subScenario);
        }
    }

    private void processSubScenario(DomainSubScenario subScenario) {
        for (AgentChain chain : subScenario.chains) {
            // The default entry is expected to be a list of maps, and each map becomes one
            // AgentResultItem, so two raw maps yield a two-item list.
            if (chain.results.containsKey(AgentChain.KEY_DEFAULT)) {
                List<Map<String, Object>> rawList = (List<Map<String, Object>>) chain.results
                        .get(AgentChain.KEY_DEFAULT);
                List<AgentResultItem> agentResultItems = new ArrayList<>();
                for (Map<String, Object> rawItem : rawList) {
                    agentResultItems.add(new AgentResultItem(rawItem));
                }
                chain.results.put(AgentChain.KEY_DEFAULT, agentResultItems); // 替换为 AgentResultItem 列表
            }
            // Every chain gets a new HashMap copy of its results, whether or not a default entry
            // was converted.
            Map<String, Object> results = chain.results;
            chain.results = new HashMap<>();
            chain.results.putAll(results);
        }
    }

    private void expandMacros(DomainSubScenario subScenario) {
        Map<String, Object> macros = subScenario.MACRO_DEF;
        if (macros == null) {
            return;
        }
        if (macros.size() == 0) {
            subScenario.MACRO_DEF = null; // 宏定义后置为null，节省内存
            return;
        }

        for (AgentChain chain : subScenario.chains) {
            if (chain.results.containsKey(AgentChain.KEY_TPL_DEFAULT)) {
                // Removes every $ from the reference, so both $FOO$ and $FOO look up the macro key
                // FOO.
                String macroKey = ((String)chain.results.get(AgentChain.KEY_TPL_DEFAULT)).replace("$", "");
                // A reference to an undefined macro aborts loading and names both the missing key
                // and the sub-scenario id.
                if (!macros.containsKey(macroKey)) {
                    throw new IllegalArgumentException("scenario config error. no macro def key "+macroKey
                            + ". scenario Id "+ subScenario.id());
                }
                // This replaces the whole results map, so every other key the chain had, including
                // tpl_defaults and any converted default, is dropped.
                chain.results = new HashMap<>(); // 会依附于 macros，所以重新new
                List<AgentResultItem> resultItems = new ArrayList<>();
                chain.results.put(AgentChain.KEY_DEFAULT, resultItems);
                // 展开
                @SuppressWarnings("unchecked") List<Map<String, Object>> results = (List<Map<String, Object>>)macros.get(macroKey);
                // Each chain gets its own AgentResultItem objects, even when several chains
                // reference the same macro.
                for (Map<String, Object> result : results) {
                    resultItems.add(new AgentResultItem(result));
                }
            }

        }
        subScenario.MACRO_DEF = null; // 宏定义后置为null，节省内存
    }
}
