/*
 * Gson-bound guide entry with an id, a title, a category and start_at/stop_at times. The times are
 * boxed Longs, so an entry missing either one holds null there. Channel's current and next program
 * lookups compare them with the wall clock divided by 1000, so they are read as epoch seconds.
 */
package com.lorranix.ngplayer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Program {

    @SerializedName("id")
    @Expose
    private int programId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("start_at")
    @Expose
    private Long startAt;
    @SerializedName("stop_at")
    @Expose
    private Long stopAt;

    public Program() {
    }

    public String getTitle() {
        return title;
    }

    public Long getStartAt() {
        return startAt;
    }

    public String getCategory() {
        return category;
    }

    public Long getStopAt() {
        return stopAt;
    }

    @Override
    public String toString() {
        return "Program{" +
                "programId=" + programId +
                ", title='" + title + '\'' +
                ", category='" + category + '\'' +
                ", startAt=" + startAt +
                ", stopAt=" + stopAt +
                '}';
    }
}
