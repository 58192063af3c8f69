/*
 * Carries the details of one subscription request, built through one of three chained constructors
 * and optionally given package details through withPackage, which returns the same object for
 * chaining. Field names are snake_case and are read back through camelCase getters, and the two
 * package fields have no getters.
 */
package com.pridano.model;

public class SubscriptionRequest {
    private String user_name;
    private String phone_number;
    private String txn_id;
    private String package_type;
    private String device_id;
    private String activation_code;
    private String status;
    /**
     * Every constructor ends in the eight-argument one, which overwrites this initial value, so it
     * never survives construction; the shorter constructors pass "App" themselves.
     */
    private String subscribed_by = "App";

    // Package fields, set only through withPackage
    private Integer package_id;
    private String payment_number;

    public SubscriptionRequest withPackage(int packageId, String paymentNumber) {
        // A non-positive id is stored as null, not zero: withPackage(0, "x") leaves package_id
        // null, while withPackage(5, "x") stores 5.
        this.package_id = packageId > 0 ? packageId : null;
        this.payment_number = paymentNumber;
        return this;
    }

    public SubscriptionRequest(String user_name, String phone_number, String txn_id, String device_id, String activation_code, String package_type, String status, String subscribed_by) {
        this.user_name = user_name;
        this.phone_number = phone_number;
        this.txn_id = txn_id;
        this.device_id = device_id;
        this.activation_code = activation_code;
        this.package_type = package_type;
        this.status = status;
        this.subscribed_by = subscribed_by;
    }

    public SubscriptionRequest(String user_name, String phone_number, String txn_id, String device_id, String activation_code, String package_type, String status) {
        this(user_name, phone_number, txn_id, device_id, activation_code, package_type, status, "App");
    }

    public SubscriptionRequest(String user_name, String phone_number, String device_id, String activation_code, String package_type, String status) {
        // For requests with no transaction id, txn_id becomes the literal "N/A".
        this(user_name, phone_number, "N/A", device_id, activation_code, package_type, status, "App");
    }

    public String getUserName() { return user_name; }
    public String getPhoneNumber() { return phone_number; }
    public String getTxnId() { return txn_id; }
    public String getDeviceId() { return device_id; }
    public String getActivationCode() { return activation_code; }
    public String getPackageType() { return package_type; }
    public String getStatus() { return status; }
    public String getSubscribedBy() { return subscribed_by; }
}
