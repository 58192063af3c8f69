/*
 * Receives the checkout URL and payment ID, or an error message.
 */
package com.selvazo.bkashpgw.callback;

public interface BkashPaymentCallback {
    void onSuccess(String bkashUrl, String paymentId);
    void onError(String errorMessage);
}
