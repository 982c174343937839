/*
 * Gson-bound wrapper for the "msg" array of ServerMessage entries. It starts empty, so a reply
 * without "msg" still gives a list.
 */
package com.lorranix.ngplayer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessageResponse {
    @SerializedName("msg")
    @Expose
    private ArrayList<ServerMessage> messages = new ArrayList<>();

    public MessageResponse() {
    }

    public ArrayList<ServerMessage> getMessages() {
        return messages;
    }
}
