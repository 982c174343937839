/*
 * Gson-bound guide for one channel, holding its channel_id, a timeshift string and the programs
 * listed under "list". Gson builds it through the no-arg constructor, so a reply without "list"
 * still yields an empty, non-null program list.
 */
package com.lorranix.ngplayer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Epg {

    @SerializedName("channel_id")
    @Expose
    private int channelId;

    @SerializedName("timeshift")
    @Expose
    private String timeshift;

    @SerializedName("list")
    @Expose
    private ArrayList<Program> programs = new ArrayList<>();

    public Epg() {
    }

    public int getChannelId() {
        return channelId;
    }

    public ArrayList<Program> getPrograms() {
        return programs;
    }

    @Override
    public String toString() {
        return "Epg{" +
                "channelId=" + channelId +
                ", programsList=" + programs +
                ", timeshift='" + timeshift + '\'' +
                '}';
    }
}
