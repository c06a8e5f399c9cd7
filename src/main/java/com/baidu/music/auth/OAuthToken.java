package com.baidu.music.auth;

/**
 * An OAuth token as the token server returns it and OAuthHelper stores it: access and refresh
 * token, session key and secret (used to sign requests), scope, lifetime in seconds, and the
 * client credentials it was issued to.
 */
public class OAuthToken {

    private String clientId;
    /**
     * The default toString of Object is kept, so printing a token shows no secret or token field.
     */
    private String clientSecret;
    private String scope;
    private String accessToken;
    private String refreshToken;
    private String sessionKey;
    private String sessionSecret;
    /**
     * Seconds, not milliseconds: a lifetime of 2592000 s is 2592000000 ms when compared with
     * System.currentTimeMillis.
     */
    private long expiresIn;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionSecret() {
        return sessionSecret;
    }

    public void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    /**
     * Lifetime in seconds from when the token was saved.
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }
}
