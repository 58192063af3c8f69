/*
 * Token grant reply filled by deserialization; a null id token makes fetchToken report failure.
 */
package com.selvazo.bkashpgw.model;

public class AuthResponse {
    private String id_token;
    private String token_type;
    private String statusMessage;

    public String getIdToken() { return id_token; }
    public String getTokenType() { return token_type; }
    public String getStatusMessage() { return statusMessage; }
}
