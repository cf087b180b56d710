/*
 * Declares the Navi parameters as TypedParam entries. Each entry pairs a lookup name, a Chinese
 * description and the Java class its value is expected to have. The three getters simply return
 * the values passed to the constructor.
 */
package com.telvetia.ds.domain.navi.config;

import com.telvetia.ds.common.agent.config.TypedParam;
import com.telvetia.ds.common.entity.domains.navi.Poi;
import com.telvetia.ds.domain.navi.model.NaviItemList;
import com.telvetia.ds.domain.navi.model.PoiList;
import com.telvetia.ds.domain.navi.model.ViaList;

public enum NaviParam implements TypedParam {
    POI_NAME("poiName", "待搜索POI名称", String.class),
    DEST("dest", "目的地", Poi.class),
    VIAS("vias", "途经点列表", ViaList.class),
    POI_LIST("poiList", "POI列表", PoiList.class),
    /**
     * Index parameters such as this one and SELECT_IDX are typed as boxed Integer, so an absent
     * value can be represented as null.
     */
    ROUTE_IDX("routeIdx", "路线索引编号", Integer.class),
    /**
     * Shares the PoiList value type with POI_LIST; the two entries differ only in name and
     * description.
     */
    NAVI_OPTIONS("naviOptions", "当前显示的POI列表项", PoiList.class),
    /**
     * Typed as the NaviItemList subclass rather than a generic list, so the declared class carries
     * its element type.
     */
    PENDING_SEARCH_POIS("pendingSearchPois", "待搜索POI列表", NaviItemList.class),
    SELECT_IDX("selectIdx", "选择索引", Integer.class),
    ;

    private final String name;
    private final String desc;
    /**
     * The declared value class that getValueType returns.
     */
    private final Class<?> cls;

    NaviParam(String name, String desc, Class<?> cls) {
        this.name = name;
        this.desc = desc;
        this.cls = cls;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public Class<?> getValueType() {
        return cls;
    }
}
