/*
 * One date's life indices for a location, each kept as a nested IndexInfo with a type, a level,
 * descriptions and timestamps.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

public class OneDayIndexInfo implements IData {
    public String location;
    public String date;
    public List<IndexInfo> infoList;

    public Location locationDetail;

    public static class IndexInfo implements IData {
        // 指数等级
        public Integer indexLevel;
        // 预测日期
        public String predictDate;
        // 更新时间
        public String updateTime;
        // 指数类型
        public String indexType;
        // 指数描述
        public String indexDesc;
        // 指数等级描述
        public String indexLevelDesc;
        /**
         * A primitive int, so an unset type id reads as 0 rather than null, unlike the boxed
         * indexLevel.
         */
        public int indexTypeId;
    }
}
