/*
 * A plain data holder that Gson fills from a server message's id, type, title and body, exposing
 * them only through getters.
 */
package com.lorranix.ngplayer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One server message read by Gson. type is kept as a raw int, and nothing here maps its values.
 */
public class ServerMessage {
    /**
     * The JSON key is id while the field is messageId, so the name is given here.
     */
    @SerializedName("id")
    @Expose
    private int messageId;

    @SerializedName("type")
    @Expose
    private int type;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("body")
    @Expose
    private String body;

    public ServerMessage() {
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getMessageId() {
        return messageId;
    }
}
