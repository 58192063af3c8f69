/*
 * Body of the create-payment call. The caller supplies the amount, invoice number, payer reference
 * and callback URL, while mode, currency and intent are fixed field defaults.
 */
package com.selvazo.bkashpgw.model;

public class CreatePaymentRequest {
    /**
     * These defaults are serialized with the body even though no getter exposes them.
     */
    private String mode = "0011";
    private String amount;
    private String merchantInvoiceNumber;
    private String payerReference;
    private String callbackURL;
    private String currency = "BDT";
    private String intent = "sale";

    public CreatePaymentRequest(String amount, String merchantInvoiceNumber, String payerReference, String callbackURL) {
        this.amount = amount;
        this.merchantInvoiceNumber = merchantInvoiceNumber;
        this.payerReference = payerReference;
        this.callbackURL = callbackURL;
    }

    public String getAmount() { return amount; }
    public String getMerchantInvoiceNumber() { return merchantInvoiceNumber; }
    public String getPayerReference() { return payerReference; }
    public String getCallbackURL() { return callbackURL; }
}
