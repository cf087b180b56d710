/*
 * Runs the given parser over a text; when it yields any view commands, stores them on the
 * request's matchedViewCommandList and returns true. Null or blank text skips the parser and
 * returns false. An empty match also returns false and leaves the request's list unchanged.
 */
package com.telvetia.ds.cache;

import com.telvetia.ai.voice.platform.viewCmd.ViewCommandParser;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * feature : 视图命令匹配类
 */
public class ViewCommandMatcher {

    private static final Logger logger = LoggerFactory.getLogger(ViewCommandMatcher.class);

    public static boolean matchViewCommands(ContextTextRequest request, ViewCommandParser viewCommandParser, String toMatchText) {
        if (StringUtils.isNotBlank(toMatchText)) {
            String reqId = request.reqId;
            logger.info("calc view commands for toMatchText {}", toMatchText);
            // The parser must return a non-null list, since its size is read without a check.
            List viewCmds = viewCommandParser.match(toMatchText, reqId);
            if (viewCmds.size() > 0) {
                logger.info("matched view commands {}", viewCmds);
                request.matchedViewCommandList = viewCmds;
                return true;
            } else {
                logger.info("no match viewCommand.");
            }
        }
        return false;
    }

}
