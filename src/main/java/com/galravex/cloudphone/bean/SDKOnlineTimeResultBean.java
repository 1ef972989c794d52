package com.galravex.cloudphone.bean;

/**
 * The online-time check's answer. open: -1 the cloud phone is off for this user, 1 it starts now,
 * 0 it starts after showIconNeedMinute minutes of play.
 */
public class SDKOnlineTimeResultBean {
    public Integer onlineMinute;
    /**
     * As a primitive this reads 0 when never set, which is the same as starting after
     * showIconNeedMinute minutes.
     */
    public int open;
    public String openReason;
    public Integer showIconNeedMinute;
    public String payTag;

    @Override
    public String toString() {
        // openReason and payTag are left out.
        return "open=" + open + ", onlineMinute=" + onlineMinute + ", showIconNeedMinute=" + showIconNeedMinute;
    }
}
