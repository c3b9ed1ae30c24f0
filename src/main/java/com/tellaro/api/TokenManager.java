package com.tellaro.api;

/**
 * Holds the values that signed requests carry besides their own parameters: the access and
 * refresh tokens, the auth token header and the server timestamp last reported by the server
 * (error 100010104), which retried requests use instead of the local clock.
 */
public class TokenManager {

    private static final TokenManager instance = new TokenManager();

    private final AuthModel authModel = new AuthModel();
    private String authToken = "";
    private Long timestamp;

    public static TokenManager getInstance() {
        return instance;
    }

    public AuthModel getAuthModel() {
        return authModel;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Null until the server has reported its time.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public static class AuthModel {
        private String accessToken = "";
        private String refreshToken = "";

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
