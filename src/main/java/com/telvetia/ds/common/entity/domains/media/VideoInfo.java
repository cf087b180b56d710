/*
 * Video record with public fields for display and ranking. Its natural order sorts by the hot
 * field, highest first, and it can shrink itself to a SimplifyVideoInfo that holds only the name.
 */
package com.telvetia.ds.common.entity.domains.media;

import com.telvetia.ds.common.entity.IData;

import org.jetbrains.annotations.NotNull;

public class VideoInfo implements IData, Comparable {
    public String videoId;
    public String videoName;
    public String videoPic;
    public int contentType;
    public int source;
    public String score;
    public boolean isPod;
    public boolean isVip;
    public boolean isExclusive;
    public String albumId;
    public int hot;
    public int count;
    public int total;  //总集数
    public int channelId;
    public String channelName;


    /**
     * 按热度降序排列，热度高的排在前面。
     */
    @Override
    public int compareTo(@NotNull Object o) {
        // The cast assumes the other object is a VideoInfo, so any other type throws
        // ClassCastException.
        VideoInfo e = (VideoInfo) o;
        if (this.hot > e.hot) {
            return -1;
        } else if (this.hot < e.hot) {
            return 1;
        }
        // Equal hot values compare as 0, so a stable sort keeps those items in their input order.
        return 0;
    }

    public VideoInfo(int source) {
        this.source = source;
    }

    public SimplifyVideoInfo createSimplifyVideoInfo() {
        SimplifyVideoInfo simplifyVideoInfo = new SimplifyVideoInfo();
        simplifyVideoInfo.videoName = videoName;
        return simplifyVideoInfo;
    }

}
