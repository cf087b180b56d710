/*
 * Checks that DialogRequestCache keeps the mark made by markReqRecordValid when it is backed by a
 * store holding serialised copies. After two requests from the same device and sound location,
 * marking the second must leave the first invalid and the second valid on later reads.
 */
package com.telvetia.ds.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.entity.ReqRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DialogRequestCacheTest {

    /** a store shared with other processes: it keeps its own copy of the records */
    static class SharedStore extends DsRequestStore {
        private final Map<String, String> records = new HashMap<>();

        @Override
        public void saveReqRecords(String cKey, List<ReqRecord> reqRecords) {
            records.put(cKey, GsonUtils.toJson(reqRecords));
        }

        @Override
        public List<ReqRecord> getReqRecords(String cKey) {
            return GsonUtils.fromJson(records.get(cKey), new TypeToken<List<ReqRecord>>() { }.getType());
        }
    }

    @Test
    void markingARequestValidWithAStoreHoldsForLaterLookups() {
        DialogRequestCache cache = DialogRequestCache.getInstance();
        cache.setDsRequestStore(new SharedStore());
        cache.recordReqRecord("car-1", "fl", "first");
        cache.recordReqRecord("car-1", "fl", "second");

        cache.markReqRecordValid("car-1", "fl", "second");

        assertFalse(cache.getReqRecord("car-1", "fl", "first").isValid);
        assertTrue(cache.getReqRecord("car-1", "fl", "second").isValid);
    }
}
