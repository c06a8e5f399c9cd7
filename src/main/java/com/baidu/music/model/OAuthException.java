package com.baidu.music.model;

/**
 * A failed token request: either a local failure with its code (17 = the server's SSL certificate
 * was not trusted) or an error reply of the OAuth server ({"error":..., "error_description":...}),
 * which gets code 1.
 */
public class OAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Code of an error reported by the OAuth server itself. */
    public static final int SERVER_ERROR = 1;

    private final int errorCode;

    public OAuthException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public OAuthException(String error, String errorDescription) {
        super(error + ": " + errorDescription);
        // Every server-reported error shares code 1; they differ only by the message "error:
        // description", where a missing description reads as "null".
        this.errorCode = SERVER_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
