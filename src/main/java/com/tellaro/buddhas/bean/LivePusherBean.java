/*
 * Holds a push URL and a timestamp, both as plain strings, with getters and setters and no checks
 * or conversion.
 */
package com.tellaro.buddhas.bean;

public class LivePusherBean {

    private String pushurl;
    private String timestamp;

    public String getPushurl() {
        return pushurl;
    }

    public void setPushurl(String pushurl) {
        this.pushurl = pushurl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
