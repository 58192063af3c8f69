/*
 * Gson target for a subscription reply whose user details may arrive at top level or inside a
 * nested data object. Each accessor for a field found in both places prefers the top-level value
 * and falls back to the nested one. The string accessors return an empty string instead of null,
 * except getSubscribedBy, which defaults to "App". getData can return null, and the nested package
 * type is reachable only through it.
 */
package com.pridano.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private SubscriptionData data;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("txn_id")
    private String txnId;

    @SerializedName("expiry_date")
    private String expiryDate;

    @SerializedName("activation_code")
    private String activationCode;

    @SerializedName("subscribed_by")
    private String subscribedBy;

    public String getStatus() {
        return status != null ? status : "";
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    /**
     * A top-level value wins even when it is empty, because only null triggers the fallback; if
     * both are null the result is "".
     */
    public String getUserName() {
        // Top-level field first
        if (userName != null) {
            return userName;
        }
        // Otherwise from nested data
        return data != null && data.getUserName() != null ? data.getUserName() : "";
    }

    public String getPhoneNumber() {
        // Top-level field first
        if (phoneNumber != null) {
            return phoneNumber;
        }
        // Otherwise from nested data
        return data != null && data.getPhoneNumber() != null ? data.getPhoneNumber() : "";
    }

    public String getTxnId() {
        // Top-level field first
        if (txnId != null) {
            return txnId;
        }
        // Otherwise from nested data
        return data != null && data.getTxnId() != null ? data.getTxnId() : "";
    }

    /**
     * Unlike the identity fields, the expiry date has no nested counterpart, so there is no
     * fallback.
     */
    public String getExpiryDate() {
        return expiryDate != null ? expiryDate : "";
    }

    public String getActivationCode() {
        // Top-level field first
        if (activationCode != null) {
            return activationCode;
        }
        // Otherwise from nested data
        return data != null && data.getActivationCode() != null ? data.getActivationCode() : "";
    }

    /**
     * Falls back to "App" when neither place has a value, the same default that
     * SubscriptionRequest's shorter constructors use.
     */
    public String getSubscribedBy() {
        // Top-level field first
        if (subscribedBy != null) {
            return subscribedBy;
        }
        // Otherwise from nested data
        return data != null && data.getSubscribedBy() != null ? data.getSubscribedBy() : "App";
    }

    public SubscriptionData getData() {
        return data;
    }

    /**
     * Shape of the nested data object. Its getters return raw values, including null, and leave
     * the defaults to the outer accessors.
     */
    public static class SubscriptionData {
        @SerializedName("user_name")
        private String userName;

        @SerializedName("phone_number")
        private String phoneNumber;

        @SerializedName("txn_id")
        private String txnId;

        @SerializedName("activation_code")
        private String activationCode;

        @SerializedName("package_type")
        private String packageType;

        @SerializedName("subscribed_by")
        private String subscribedBy;

        public String getUserName() { return userName; }
        public String getPhoneNumber() { return phoneNumber; }
        public String getTxnId() { return txnId; }
        public String getActivationCode() { return activationCode; }
        public String getPackageType() { return packageType; }
        public String getSubscribedBy() { return subscribedBy; }
    }
}
