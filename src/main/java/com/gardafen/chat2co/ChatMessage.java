/*
 * Holds one chat message and its status flags, stored as strings. The getters replace missing
 * flags, so callers can compare them with equals without a null check.
 */
package com.gardafen.chat2co;

import com.vdurmont.emoji.EmojiParser;

public class ChatMessage {
    private boolean isMe;
    private String message;
    private String fromId;
    private String from;
    private String isRead;
    private String isDelivered;
    private Integer dateSent;
    private String isGroup;

    public boolean getIsme() {
        return isMe;
    }

    public void setIsme(boolean isme) {
        isMe = isme;
    }

    public String getIsRead() {
        if (isRead == null) {
            isRead = "";
        }

        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getIsDelivered() {
        if (isDelivered == null) {
            isDelivered = "";
        }

        return isDelivered;
    }

    public void setIsDelivered(String isDelivered) {
        this.isDelivered = isDelivered;
    }

    public String getMessage() {
        // Emoji aliases are converted to Unicode and written back to the field. Each call
        // therefore parses the already converted text again, and the raw value passed to the
        // setter is not kept.
        this.message = EmojiParser.parseToUnicode(this.message);

        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromId() {
        return this.fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public Integer getDateSent() {
        return this.dateSent;
    }

    public void setDateSent(Integer dateSent) {
        this.dateSent = dateSent;
    }

    public String getFrom() {
        return this.from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getIsGroup() {
        // An unset group flag becomes "0" and is stored. ChatAdapter treats it as not a group,
        // since it tests only for "Y".
        if (this.isGroup == null) {
            this.isGroup = "0";
        }

        return this.isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }
}
