/*
 * Body of the execute call, carrying only the payment ID.
 */
package com.selvazo.bkashpgw.model;

import com.google.gson.annotations.SerializedName;

public class ExecutePaymentRequest {
    /**
     * Pins the JSON key even if the field is renamed.
     */
    @SerializedName("paymentID")
    private String paymentID;

    public ExecutePaymentRequest(String paymentID) {
        this.paymentID = paymentID;
    }

    public String getPaymentID() { return paymentID; }
}
