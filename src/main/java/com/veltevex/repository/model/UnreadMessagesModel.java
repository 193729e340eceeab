package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * How many chats hold messages the user has not read.
 */
public class UnreadMessagesModel {
    @SerializedName("Count")
    public int mCount;
}
