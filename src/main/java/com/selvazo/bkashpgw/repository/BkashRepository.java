/*
 * Runs two payment flows on a private two-thread pool: checkout grants a token and then creates a
 * payment, and executePayment grants a token and then executes a payment ID from checkout. Both
 * call fetchToken first, so every flow makes a fresh grant and no token is kept. Callbacks fire on
 * a pool thread, not the caller's thread.
 */
package com.selvazo.bkashpgw.repository;

import com.selvazo.bkashpgw.callback.ApiCallback;
import com.selvazo.bkashpgw.callback.BkashPaymentCallback;
import com.selvazo.bkashpgw.config.BkashConfig;
import com.selvazo.bkashpgw.model.AuthRequest;
import com.selvazo.bkashpgw.model.AuthResponse;
import com.selvazo.bkashpgw.model.CreatePaymentRequest;
import com.selvazo.bkashpgw.model.CreatePaymentResponse;
import com.selvazo.bkashpgw.model.ExecutePaymentRequest;
import com.selvazo.bkashpgw.model.ExecutePaymentResponse;
import com.selvazo.bkashpgw.network.ApiService;
import com.selvazo.bkashpgw.network.RetrofitClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class BkashRepository {

    private final ApiService apiService;
    private final ExecutorService executorService;

    public BkashRepository(BkashConfig config) {
        // The base URL comes from the constructor's config; each flow's config only supplies
        // credentials and the app key.
        this.apiService = RetrofitClient.getApiService(config.getBaseUrl());
        // At most two flows run at once; further ones queue.
        this.executorService = Executors.newFixedThreadPool(2);
    }

    /**
     * Grants a token and creates a payment, reporting the bKash URL and payment ID.
     */
    public void checkout(BkashConfig config, String amount, String invoice, String payerRef, String callbackUrl, BkashPaymentCallback callback) {
        executorService.execute(() -> {
            try {
                // Step 1: Token Grant
                String idToken = fetchToken(config);
                // A failed grant, an empty body or a missing id token all give null; network
                // failures throw to the catch instead.
                if (idToken == null) {
                    callback.onError("Token Grant Failed!");
                    return;
                }

                // Step 2: Create Payment Request
                CreatePaymentRequest paymentRequest = new CreatePaymentRequest(amount, invoice, payerRef, callbackUrl);

                Response<CreatePaymentResponse> paymentResponse = apiService.createPayment(idToken, config.getAppKey(), paymentRequest).execute();

                if (paymentResponse.isSuccessful() && paymentResponse.body() != null) {
                    CreatePaymentResponse body = paymentResponse.body();
                    // A successful HTTP reply can still lack a checkout URL; that case reports the
                    // server's status message, which may be null.
                    if (body.getBkashURL() != null) {
                        callback.onSuccess(body.getBkashURL(), body.getPaymentID());
                    } else {
                        callback.onError(body.getStatusMessage());
                    }
                } else {
                    // Also reached for a 2xx reply with no body, e.g. "Create Payment Failed with
                    // code: 200".
                    callback.onError("Create Payment Failed with code: " + paymentResponse.code());
                }
            } catch (Exception e) {
                // Catches IOException from execute() and runtime errors, including one thrown by a
                // callback, which then triggers onError.
                callback.onError("Network Exception: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Grants a token and executes the given payment.
     */
    public void executePayment(BkashConfig config, String paymentId, ApiCallback<ExecutePaymentResponse> callback) {
        executorService.execute(() -> {
            try {
                // Step 1: Grant Token
                String idToken = fetchToken(config);
                if (idToken == null) {
                    callback.onError("Token Grant Failed during Execute Payment!");
                    return;
                }

                // Step 2: Execute
                ExecutePaymentRequest executeRequest = new ExecutePaymentRequest(paymentId);

                Response<ExecutePaymentResponse> executeResponse = apiService.executePayment(idToken, config.getAppKey(), executeRequest).execute();

                if (executeResponse.isSuccessful() && executeResponse.body() != null) {
                    ExecutePaymentResponse body = executeResponse.body();
                    // Either test suffices: status code "0000", or transaction status "Completed"
                    // in any letter case, so a null code with status "COMPLETED" still succeeds.
                    if ("0000".equals(body.getStatusCode()) || "Completed".equalsIgnoreCase(body.getTransactionStatus())) {
                        callback.onSuccess(body);
                    } else {
                        callback.onError(body.getStatusMessage());
                    }
                } else {
                    callback.onError("Execute Payment Failed Code: " + executeResponse.code());
                }
            } catch (Exception e) {
                callback.onError("Exception: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Utility method to handle re-used token fetching logic
     */
    private String fetchToken(BkashConfig config) throws Exception {
        AuthRequest authRequest = new AuthRequest(config.getAppKey(), config.getAppSecret());
        Response<AuthResponse> tokenResponse = apiService.grantToken(config.getUsername(), config.getPassword(), authRequest).execute();
        // Any unsuccessful status, empty body or absent id token returns null rather than
        // throwing.
        if (tokenResponse.isSuccessful() && tokenResponse.body() != null && tokenResponse.body().getIdToken() != null) {
            return tokenResponse.body().getIdToken();
        }
        return null;
    }

    /**
     * Clean up executor when not needed
     */
    public void clearThreadPool() {
        // shutdown() lets queued and running flows finish; later execute() calls throw
        // RejectedExecutionException on the caller's thread, outside any flow's try.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
