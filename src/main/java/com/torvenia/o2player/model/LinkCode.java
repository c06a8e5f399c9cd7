package com.torvenia.o2player.model;

import java.io.Serializable;

/**
 * The answer to a device-link request: the household it was asked for, the link code and link
 * device id that later fetch the auth token, and the registration URL where the user confirms the
 * link.
 */
public class LinkCode implements Serializable {
    private String householdId;
    private String linkCode;
    private String linkDeviceId;
    private String regUrl;

    /**
     * Fields are set only here, so a LinkCode never changes after it is built; being Serializable,
     * it travels as one value.
     */
    public LinkCode(String householdId, String linkCode, String linkDeviceId, String regUrl) {
        this.householdId = householdId;
        this.linkCode = linkCode;
        this.linkDeviceId = linkDeviceId;
        this.regUrl = regUrl;
    }

    public String getHouseholdId() {
        return householdId;
    }

    public String getLinkCode() {
        return linkCode;
    }

    public String getLinkDeviceId() {
        return linkDeviceId;
    }

    public String getRegUrl() {
        return regUrl;
    }
}
