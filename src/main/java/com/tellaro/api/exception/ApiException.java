package com.tellaro.api.exception;

/**
 * A request that gave no result: code is the HTTP status of a failed reply, or NETWORK_ERROR /
 * PARSE_ERROR.
 */
public class ApiException extends Exception {

    /** The server could not be reached or the connection broke. */
    public static final int NETWORK_ERROR = -1;
    /** The reply was not a result object. */
    public static final int PARSE_ERROR = -2;

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
