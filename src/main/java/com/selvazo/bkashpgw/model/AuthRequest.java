/*
 * Body of the token grant call. The snake_case field names serve as the body's keys when it is
 * serialized field by field.
 */
package com.selvazo.bkashpgw.model;

public class AuthRequest {
    private String app_key;
    private String app_secret;

    public AuthRequest(String appKey, String appSecret) {
        this.app_key = appKey;
        this.app_secret = appSecret;
    }

    public String getApp_key() { return app_key; }
    public String getApp_secret() { return app_secret; }
}
