/*
 * Execute-payment reply, handed whole to the caller on success. BkashRepository reads statusCode
 * and transactionStatus to decide the outcome; otherwise statusMessage becomes the error text.
 */
package com.selvazo.bkashpgw.model;

public class ExecutePaymentResponse {
    private String trxID;
    private String transactionStatus;
    private String amount;
    private String statusCode;
    private String statusMessage;
    private String paymentID;

    public String getPaymentID() { return paymentID; }
    public String getTrxID() { return trxID; }
    public String getTransactionStatus() { return transactionStatus; }
    public String getAmount() { return amount; }
    public String getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
}
