package com.torvenia.o2player.model;

import java.io.Serializable;

/**
 * The auth token and private key a device-link service hands out once the link is confirmed.
 */
public class LinkToken implements Serializable {
    private String token;
    private String key;

    /**
     * Set only here; handed to fromServiceInfo together with its LinkCode when the service is
     * added.
     */
    public LinkToken(String token, String key) {
        this.token = token;
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }
}
