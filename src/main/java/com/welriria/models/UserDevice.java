/*
 * Bean for one device entry: its name, and its last-active time as a long that is 0 when absent,
 * each with a getter and setter.
 */
package com.welriria.models;

/**
 * A device the player signed in on, users/&lt;uid&gt;/devices/&lt;udid&gt;.
 */
public class UserDevice {

    private long lastActiveDate;
    private String name;

    public long getLastActiveDate() {
        return lastActiveDate;
    }

    public void setLastActiveDate(long lastActiveDate) {
        this.lastActiveDate = lastActiveDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
