/*
 * Request body that pairs a phone number and a device id with an optional activation code. The
 * JSON keys are fixed by the annotations, so the camelCase accessors do not affect them.
 */
package com.pridano.model;

import com.google.gson.annotations.SerializedName;

public class VerifyRequest {
    @SerializedName("phone_number")
    private String phone_number;
    
    @SerializedName("device_id")
    private String device_id;
    
    @SerializedName("activation_code")
    private String activation_code;

    // Constructor
    public VerifyRequest(String phoneNumber, String deviceId) {
        this.phone_number = phoneNumber;
        this.device_id = deviceId;
        // With no code given, the field is set to an empty string rather than left null, so Gson
        // still writes the key when serializing.
        this.activation_code = "";
    }

    public VerifyRequest(String phoneNumber, String deviceId, String activationCode) {
        this.phone_number = phoneNumber;
        this.device_id = deviceId;
        this.activation_code = activationCode;
    }

    // Getters
    public String getPhoneNumber() { return phone_number; }
    public String getDeviceId() { return device_id; }
    public String getActivationCode() { return activation_code; }

    // Setters
    public void setPhoneNumber(String phoneNumber) { this.phone_number = phoneNumber; }
    public void setDeviceId(String deviceId) { this.device_id = deviceId; }
    public void setActivationCode(String activationCode) { this.activation_code = activationCode; }
}
