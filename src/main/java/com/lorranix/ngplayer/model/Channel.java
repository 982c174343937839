package com.lorranix.ngplayer.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

/**
 * epg is transient, so it is dropped by Java serialization and by Gson. It has to be set again
 * after a channel is restored. The stored playlist keeps the fields under these names: category
 * is the stream type, hidden the favorite mark and number the aspect ratio mode.
 */
public class Channel implements Serializable {
    private String name;
    private String logo;
    private String url;
    private String groupTitle;
    private String category;
    private Integer channelId;
    private transient Epg epg;
    private boolean hidden;
    private int number;
    private int sortIndex;

    public int getAspectRatio() {
        return number;
    }

    public void setAspectRatio(int mode) {
        this.number = mode;
    }

    public void setEpg(Epg epg) {
        this.epg = epg;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFavorite(boolean favorite) {
        this.hidden = favorite;
    }

    public String getName() {
        return name;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getUrl() {
        return url;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public void setStreamType(String streamType) {
        this.category = streamType;
    }

    /**
     * Channels are equal when their names match and their channelIds match. Two null ids count as
     * equal. name must be non-null on this side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Channel channel = (Channel) o;
        return name.equals(channel.name) &&
               (channelId != null ? channelId.equals(channel.channelId) : channel.channelId == null);
    }

    /**
     * Built from name and channelId, the fields equals compares, so name must be non-null here.
     */
    @Override
    public int hashCode() {
        return name.hashCode() * 31 + (channelId != null ? channelId.hashCode() : 0);
    }

    public boolean isFavorite() {
        return hidden;
    }

    public String getStreamTypeOrDefault() {
        return category != null ? category : "default";
    }

    // Programs are expected in start-time order, so the search stops at the first future one.
    public Program getCurrentProgram() {
        // Program times are epoch seconds, so the millisecond clock is divided down. A program is
        // current when start < now <= stop. With now = 1000, a 900–1000 program matches, and one
        // starting at 1000 does not yet.
        long timeNow = System.currentTimeMillis() / 1000;
        if (epg != null) {
            for (Program program : epg.getPrograms()) {
                if (program.getStartAt() < timeNow && program.getStopAt() >= timeNow) {
                    return program;
                }
                if (program.getStartAt() > timeNow) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first program starting at or after now, which relies on the same start-time
     * order. Returns null when there is no epg or nothing is upcoming. Both loops need start_at
     * and stop_at present, because null Longs throw on unboxing.
     */
    public Program getNextProgram() {
        long timeNow = System.currentTimeMillis() / 1000;
        if (epg != null) {
            for (Program program : epg.getPrograms()) {
                if (program.getStartAt() >= timeNow) {
                    return program;
                }
            }
        }
        return null;
    }

    /**
     * byName needs non-null names, and byChannelId needs both channelIds set, since they are
     * unboxed.
     */
    public static class ChannelComparators {
        public static final Comparator<Channel> byName = new Comparator<Channel>() {
            public int compare(Channel c1, Channel c2) {
                return c1.name.compareTo(c2.name);
            }
        };

        public static final Comparator<Channel> byChannelId = new Comparator<Channel>() {
            public int compare(Channel c1, Channel c2) {
                return c1.channelId - c2.channelId;
            }
        };
        public static final Comparator<Channel> bySortIndex = new Comparator<Channel>() {
            public int compare(Channel c1, Channel c2) {
                return c1.sortIndex - c2.sortIndex;
            }
        };
    }

}
