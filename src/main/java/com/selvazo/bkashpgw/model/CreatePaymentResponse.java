/*
 * Create-payment reply; checkout treats a non-null checkout URL as success and otherwise reports
 * statusMessage.
 */
package com.selvazo.bkashpgw.model;

public class CreatePaymentResponse {
    private String paymentID;
    private String bkashURL;
    private String statusCode;
    private String statusMessage;

    public String getPaymentID() { return paymentID; }
    public String getBkashURL() { return bkashURL; }
    public String getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
}
