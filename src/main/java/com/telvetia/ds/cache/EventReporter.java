/*
 * reportEvent writes a key/value pair as an info log line prefixed "x-event-". parseDomainAction
 * splits strings of the form domain#action@params into a ParsedTarget. main runs the parser on
 * three sample inputs.
 */
package com.telvetia.ds.cache;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventReporter {
    private static final Logger logger = LoggerFactory.getLogger(EventReporter.class);
    /**
     * 上报事件
     */
    public static void reportEvent(String key, String value) {
        // Nothing is logged unless both key and value are non-null and non-empty.
        if (null == key || null == value || key.isEmpty() || value.isEmpty()) {
            return;
        }
        // For example, key "vin" and value "X1" produce the line "x-event-vin=X1".
        logger.info("x-event-{}={}", key, value);
    }

    public static ParsedTarget parseDomainAction(String input) {
        if (StringUtils.isBlank(input)) {
            return null;
        }

        int hashIndex = input.indexOf("#");
        // An index of -1 means there is no '#'. An index of 0 means the domain would be empty.
        // Both are rejected with null.
        if (hashIndex <= 0) {
            return null;
        }

        ParsedTarget parsedTarget = new ParsedTarget();

        parsedTarget.setDomain(input.substring(0, hashIndex));

        // '@' is searched from the start of the whole input, not after '#'. If it appears before
        // '#', the substring below throws StringIndexOutOfBoundsException. With no '@', the action
        // runs to the end and params stays null.
        int atIndex = input.indexOf("@");
        atIndex = atIndex < 0 ? input.length() : atIndex;
        parsedTarget.setAction(input.substring(hashIndex + 1, atIndex));
        if (atIndex < input.length()) {
            // Params keep the leading '@'. For example, "air#increase@num=2" gives domain "air",
            // action "increase" and params "@num=2".
            parsedTarget.setParams(input.substring(atIndex));
        }

        return parsedTarget;
    }

    /**
     * Mutable result holder. params is null when the input has no '@'.
     */
    public static class ParsedTarget {
        private String domain;
        private String action;
        private String params;

        public ParsedTarget() {
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getParams() {
            return params;
        }

        public void setParams(String params) {
            this.params = params;
        }
    }


    public static void main(String[] args) {
        ParsedTarget parsedTarget = EventReporter.parseDomainAction("air#increase@num=2");
        System.out.println(parsedTarget.domain);
        System.out.println(parsedTarget.action);
        System.out.println(parsedTarget.params);

        ParsedTarget parsedTarget2 = EventReporter.parseDomainAction("air#increase");
        System.out.println(parsedTarget2.domain);
        System.out.println(parsedTarget2.action);
        System.out.println(parsedTarget2.params);

        ParsedTarget parsedTarget3 = EventReporter.parseDomainAction("air");
        System.out.println( parsedTarget3 == null);
    }
}
