/*
 * Holds one playlist channel: its playback settings, the raw playlist attributes, logo state and a
 * link to its programme schedule. The copy constructor duplicates the settings. updateCurrent
 * scans the schedule's events to find which programme covers a given moment and which one follows
 * it, and caches both in the current and next fields. isSameChannel judges identity by the enabled
 * flag, signature and name alone, so two channels that differ only in URL or logo still count as
 * the same.
 */
package com.melmemex.fivetv.channel;

import com.melmemex.fivetv.catchup.CatchupBuilder;
import com.melmemex.fivetv.epg.CatchupSettings;
import com.melmemex.fivetv.epg.EpgEvent;

public class ChannelProgram
{
    public Playlist source = null;

    public boolean enabled = false;     //启用状态
    public String name = null;          //频道名
    public String logoUrl = null;       //logo下载地址
    public String group = null;         //频道分组名
    public String epgId = null;         //epg匹配id
    public boolean favorite = false;    //喜爱频道是否加入收藏
    public String streamUrl = null;     //频道地址
    public String backupUrl = null;     //备用地址
    public String referer = null;       //来源地址
    public String userAgent = null;     //用户代理（用户客户端）
    public String cookie = null;
    public boolean locked = false;      //频道状态判断
    public int sortIndex = 0;           //频道索引
    public String title = null;
    public String subtitle = null;      //字幕
    public String signature = null;     //签名
    public boolean hidden = false;
    public String imageUrl = null;      //图片下载地址
    public String thumbUrl = null;      //缩略图下载地址
    public String category = null;      //频道分类
    public String description = null;   //频道描述
    public String tag = null;           //关键词
    public String extra = null;         //额外内容
    public int quality = 0;             //画质
    public boolean adult = false;
    public boolean pinned = false;
    public int retryCount = 0;          //多次尝试（次数）
    public String mimeType = null;      //频道文件类型
    public long startTime = 0;
    public long endTime = 0;

    // Playlist attributes kept as they came, for the EPG match and the player.
    public String tvgName = null;
    public String tvgLogo = null;
    public int tvgShift = 0;
    public boolean radio = false;
    public String xForwardedFor = null;
    public String extCtrl = null;
    // Logo state while loading: an inline image, and the playlist's own logo kept beside a supposed one.
    public byte[] logoData = null;
    public boolean logoForTv = false;
    public String channelLogo = null;
    // The archive URL to play instead of the live one, set by Catchup.
    public String archiveUrl = null;

    public CatchupBuilder channelInfo = null;
    /**
     * Supplies the events that updateCurrent scans; when this is null, updateCurrent clears all
     * current-programme state.
     */
    public CatchupSettings schedule = null;   //频道时刻表

    /**
     * These five fields are a cache that only updateCurrent fills and resetCurrent clears;
     * currentIndex stays -1 when no event covers the requested time.
     */
    public long currentStart = 0;   //当前节目开始时间
    public long currentEnd = 0;     //当前节目结束时间
    public int currentIndex = -1;   //当前节目在时刻表中的索引
    public EpgEvent currentSlot = null; //当前事件
    public EpgEvent nextSlot = null;    //下一事件

    public ChannelProgram() {
    }

    /**
     * Copies each settings field by plain assignment, so objects such as schedule and arrays such
     * as logoData are shared with the source. The current-programme fields are not copied, so the
     * copy has no current event until updateCurrent runs. A null source leaves every field at its
     * default.
     */
    public ChannelProgram(ChannelProgram other) {
        if (other == null)
            return;

        source = other.source;

        enabled = other.enabled;
        name = other.name;
        logoUrl = other.logoUrl;
        group = other.group;
        epgId = other.epgId;
        favorite = other.favorite;
        streamUrl = other.streamUrl;
        backupUrl = other.backupUrl;
        referer = other.referer;
        userAgent = other.userAgent;
        cookie = other.cookie;
        locked = other.locked;
        sortIndex = other.sortIndex;
        title = other.title;
        subtitle = other.subtitle;
        signature = other.signature;
        hidden = other.hidden;
        imageUrl = other.imageUrl;
        thumbUrl = other.thumbUrl;
        category = other.category;
        description = other.description;
        tag = other.tag;
        extra = other.extra;
        quality = other.quality;
        schedule = other.schedule;
        adult = other.adult;
        pinned = other.pinned;
        retryCount = other.retryCount;
        mimeType = other.mimeType;
        startTime = other.startTime;
        endTime = other.endTime;

        channelInfo = other.channelInfo;
        tvgName = other.tvgName;
        tvgLogo = other.tvgLogo;
        tvgShift = other.tvgShift;
        radio = other.radio;
        xForwardedFor = other.xForwardedFor;
        extCtrl = other.extCtrl;
        logoData = other.logoData;
        logoForTv = other.logoForTv;
        channelLogo = other.channelLogo;
        archiveUrl = other.archiveUrl;
    }

    //时间是否在该节目时段内
    private boolean isInSlot(EpgEvent slot, long time){
        // The start is inclusive and the end exclusive, so an event from 10 to 20 covers time 10
        // but not 20; a start or end of zero never matches.
        return ((slot != null) && (slot.startTime != 0) &&
                (slot.endTime != 0) && (slot.startTime <= time) &&
                (slot.endTime > time));
    }

    //重置频道当前播放状态
    private void resetCurrent() {
        currentStart = 0;
        currentEnd = 0;
        currentIndex = -1;
        currentSlot = null;
        nextSlot = null;
    }

    public void updateCurrent() {
        updateCurrent(0);
    }

    //获取频道当前播放状态
    public void updateCurrent(long time) {
        if (schedule == null) {
            resetCurrent();
            return;
        }

        // Zero stands for now, so the epoch instant itself can't be queried.
        if (time ==0)
            time = System.currentTimeMillis();

        // While the time still falls inside the cached event, both cached slots are kept and the
        // rescan is skipped.
        if (isInSlot(currentSlot, time))
            return;

        // Clearing first means a time outside every event leaves no stale current or next slot
        // behind.
        resetCurrent();
        for (int i=0; i<schedule.events.size(); i++) {
            // Events with no title or with a zero time are skipped both as the current candidate
            // and as the next one.
            if (schedule.events.get(i).title == null || schedule.events.get(i).startTime == 0 ||
                    schedule.events.get(i).endTime == 0)
                continue;

            // Once a current event is found, the next valid event in list order becomes nextSlot
            // and the scan stops. With events 10..20 and 20..30 at time 20, the first fails the
            // exclusive end, the second becomes current, and nextSlot is the valid event after it.
            if (currentSlot != null) {
                nextSlot = schedule.events.get(i);
                break;
            }

            // If events overlap, the first covering one in the list wins, because the next valid
            // event after it ends the loop.
            if (isInSlot(schedule.events.get(i), time)) {
                currentIndex = i;
                currentSlot = schedule.events.get(i);
                currentStart = schedule.events.get(i).startTime;
                currentEnd = schedule.events.get(i).endTime;
            }
        }
    }

    //是否为相同频道
    public boolean isSameChannel(ChannelProgram another) {
        // Uses null-safe equality, so two channels with null signature and name and the same
        // enabled flag match.
        if (another == null) return false;
        return (this.enabled == another.enabled) &&
                (this.signature == null ? another.signature == null :
                        this.signature.equals(another.signature)
                ) && (this.name == null ? another.name == null :
                        this.name.equals(another.name)
        );
    }

}
