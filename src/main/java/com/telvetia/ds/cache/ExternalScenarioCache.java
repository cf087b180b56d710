/*
 * Singleton whose entries expire after one minute without access. putScenario writes both the
 * cache and the optional store. checkScenarioValid loads through the cache, which falls back to
 * the store on a miss.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.telvetia.ds.dialog.entity.ExternalScenario;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将外部传进来的场景数据存入缓存, 以 cacheKey 与场景 id 组成的 key 存取;
 * 缓存未命中时从 ExternalScenarioStore 加载.
 */
public class ExternalScenarioCache {

    private static final Logger logger = LoggerFactory.getLogger(ExternalScenarioCache.class);

    private static final ExternalScenarioCache INSTANCE = new ExternalScenarioCache();

    /**
     * Stays null until setDsExternalScenarioStore is called. Until then every load yields an empty
     * Optional and saves are skipped.
     */
    private ExternalScenarioStore dsExternalScenarioStore;

    /**
     * Values are Optional because a Guava CacheLoader may not return null. An empty Optional is
     * cached, so a miss is remembered and the store is not asked again until that entry expires.
     */
    private final LoadingCache<String, Optional<ExternalScenario>> scenarioCache =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(1, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, Optional<ExternalScenario>>() {
                        @Override
                        public Optional<ExternalScenario> load(String cacheKey) throws Exception {
                            return Optional.ofNullable(dsExternalScenarioStore == null ? null:
                                    dsExternalScenarioStore.loadScenario(cacheKey));
                        }
                    });

    public static ExternalScenarioCache getInstance() {
        return INSTANCE;
    }

    public void setDsExternalScenarioStore(ExternalScenarioStore dsExternalScenarioStore) {
        this.dsExternalScenarioStore = dsExternalScenarioStore;
    }

    public void putScenario(String cacheKey, ExternalScenario scenario) {
        // scenario.id is read here, so scenario must be non-null despite the ofNullable below.
        String k = buildKey(cacheKey, scenario.id);
        scenarioCache.put(k, Optional.ofNullable(scenario));
        if (dsExternalScenarioStore != null) {
            // The store receives the combined key, which is the same key the loader later passes
            // to loadScenario.
            dsExternalScenarioStore.saveScenario(k, scenario);
        }
    }

    /**
     * @return 缓存和存储中都没有该场景时为 true, 出错时为 false.
     */
    public boolean checkScenarioValid(String cacheKey, ExternalScenario scenario) {
        try {
            String k = buildKey(cacheKey, scenario.id);
            // On a miss, get runs the loader. An exception thrown by the store arrives here and is
            // caught below.
            Optional<ExternalScenario> cache = scenarioCache.get(k);
            return cache.orElse(null) == null;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.info("checkExternalScenarioValid ex", ex);
            return false;
        }
    }

    /**
     * For example, cacheKey "c1" and scenario id "s9" give "c1_s9".
     */
    private String buildKey(String cacheKey, String scenarioId) {
        return cacheKey + "_" + scenarioId;
    }
}
