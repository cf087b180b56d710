/*
 * Stand-in for the text normalizer library (com.microsoft.text.normalizer), which no registry serves:
 * applies rewrite rules, one {@code text=replacement} a line, '#' starting a comment.
 */
package com.microsoft.text.normalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextNormalizer {
    private final Map<String, String> rules = new LinkedHashMap<>();

    public void loadRulesFromInputStream(InputStream in) {
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    rules.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String normalizeTextWithCondition(String text) {
        String result = text;
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            result = result.replace(rule.getKey(), rule.getValue());
        }
        return result;
    }
}
