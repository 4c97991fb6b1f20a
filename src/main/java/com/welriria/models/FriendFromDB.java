package com.welriria.models;

/**
 * An entry of users/&lt;me&gt;/friends as stored in the database.
 */
public class FriendFromDB {

    /**
     * Filled from the stored entry by the property name uid.
     */
    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
