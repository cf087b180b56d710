/*
 * Serializable reduced video record carrying only the name, which
 * VideoInfo.createSimplifyVideoInfo fills in.
 */
package com.telvetia.ds.common.entity.domains.media;

import com.telvetia.ds.common.entity.IData;

import java.io.Serializable;

/**
 * 精简版视频内容对象。
 */
public class SimplifyVideoInfo implements IData, Serializable {

    public String videoName;

}
