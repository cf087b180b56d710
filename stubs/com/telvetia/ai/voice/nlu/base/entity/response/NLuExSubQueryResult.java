/*
 * Stand-in for the Telvetia NLU base library, which no registry serves: the result for one sub-query.
 */
package com.telvetia.ai.voice.nlu.base.entity.response;

import java.util.List;

public class NLuExSubQueryResult {
    public int subQueryId;
    public String subQuery;
    public String classifyLabel;
    /** NLU function strings, {@code domain#action@key=value} */
    public List<String> resultTaskText;
    public boolean isStream;
    public boolean isStreamEnd;
    public String resultTTS;
    public String resultNoTaskText;
    public String resultImgCode;
    public List<String> resultImgurls;
    public String queryExtract;
    public String extraInfo;
    public List<String> resultBasis;
}
