/*
 * Stand-in for the Telvetia ASR function library, which no registry serves:
 * an NLU function found while the user is still speaking.
 */
package com.telvetia.asr.function;

import java.util.Objects;

public class StreamAsr {
    public String func;
    public String subQuery;
    public int subQueryId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamAsr)) {
            return false;
        }
        StreamAsr other = (StreamAsr) o;
        return subQueryId == other.subQueryId && Objects.equals(func, other.func)
                && Objects.equals(subQuery, other.subQuery);
    }

    @Override
    public int hashCode() {
        return Objects.hash(func, subQuery, subQueryId);
    }
}
