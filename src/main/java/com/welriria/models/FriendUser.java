/*
 * Extends User with seven properties for the friend's uid, status, chat id, two badge values, a
 * block value and a chat update time. Each is a plain getter and setter pair, so mappers fill them
 * by name. The inherited fields and these come from different nodes, so whoever loads one node
 * must set the other.
 */
package com.welriria.models;

/**
 * Another player as seen by this one: the other player's users/&lt;uid&gt; node, with the
 * relationship read from users/&lt;me&gt;/friends/&lt;uid&gt; copied in by hand.
 */
public class FriendUser extends User {

    private String uid;
    private String status;
    private String chatId;
    private String badge;
    private String friendBadge;
    private String block;
    /**
     * A long that stays 0 when the entry has no chatUpdate value.
     */
    private long chatUpdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getFriendBadge() {
        return friendBadge;
    }

    public void setFriendBadge(String friendBadge) {
        this.friendBadge = friendBadge;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public long getChatUpdate() {
        return chatUpdate;
    }

    public void setChatUpdate(long chatUpdate) {
        this.chatUpdate = chatUpdate;
    }
}
