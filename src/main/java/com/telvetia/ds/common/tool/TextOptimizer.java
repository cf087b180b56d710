/*
 * Normalizes text through one shared instance. The constructor loads rules from the classpath
 * resource META-INF/asr/rules.txt into a TextNormalizer and logs one trial normalization; optimize
 * returns PostTextNormalizer.process with the "all" option for non-blank input.
 */
package com.telvetia.ds.common.tool;

import asr.PostTextNormalizer;

import com.microsoft.text.normalizer.TextNormalizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextOptimizer.class);
    private static final TextOptimizer INSTANCE = new TextOptimizer();
    private final TextNormalizer normalizer;

    private TextOptimizer() {
        normalizer = new TextNormalizer();
        // Any exception while loading rules or running the trial is logged, so the instance is
        // still created.
        try {
            loadRules("rules.txt");
            // this normalize is only for test
            String s = normalizer.normalizeTextWithCondition("在小点");
            LOGGER.info("only for test. normalized text result : {}", s);
        } catch (Exception e) {
            LOGGER.error("loadRulesFromFile ex", e);
        }
    }

    private void loadRules(String file) {
        // If the resource is missing, getResourceAsStream returns null and that null is passed on
        // to the normalizer.
        InputStream resourceAsStream = TextOptimizer.class.getClassLoader().getResourceAsStream("META-INF/asr/" + file);
        normalizer.loadRulesFromInputStream(resourceAsStream);
    }


    public static TextOptimizer getInstance(){
        return INSTANCE;
    }


    public String optimize(String text){
        if (StringUtils.isBlank(text)){
            return "";
        }
        String result = PostTextNormalizer.process(text, "all");
        LOGGER.info("TextNormalizer result {}, original {}", result, text);
        return result;
    }

    /**
     * Returns a new empty list on each call.
     */
    public List<String> getResults() {
        return new ArrayList<>();
    }
}
