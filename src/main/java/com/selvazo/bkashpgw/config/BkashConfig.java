/*
 * Immutable holder for the gateway credentials and the sandbox switch. BkashRepository reads the
 * base URL once, when it is constructed, and reads the credentials on every call.
 */
package com.selvazo.bkashpgw.config;

public class BkashConfig {
    private final String username;
    private final String password;
    private final String appKey;
    private final String appSecret;
    private final boolean isSandbox;

    public BkashConfig(String username, String password, String appKey, String appSecret, boolean isSandbox) {
        this.username = username;
        this.password = password;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.isSandbox = isSandbox;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getAppKey() { return appKey; }
    public String getAppSecret() { return appSecret; }

    /**
     * Both hosts end with a slash, which Retrofit requires of a base URL so that relative endpoint
     * paths append to it.
     */
    public String getBaseUrl() {
        return isSandbox ?
                "https://tokenized.sandbox.bka.sh/v1.2.0-beta/" :
                "https://tokenized.pay.bka.sh/v1.2.0-beta/";
    }
}
