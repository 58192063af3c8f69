/*
 * Runs a two-step payment flow and reports its progress to observers through LiveData.
 * initiatePayment asks the repository to check out and publishes the returned URL and payment id.
 * executePaymentProcess then executes that payment id using the config saved earlier. Each request
 * sets isLoading to true, and its success or error callback sets it back to false before posting a
 * result or a message. Either initRepository or initiatePayment must run before
 * executePaymentProcess, or it only posts an error.
 */
package com.selvazo.bkashpgw.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selvazo.bkashpgw.callback.ApiCallback;
import com.selvazo.bkashpgw.callback.BkashPaymentCallback;
import com.selvazo.bkashpgw.config.BkashConfig;
import com.selvazo.bkashpgw.model.ExecutePaymentResponse;
import com.selvazo.bkashpgw.repository.BkashRepository;

public class BkashViewModel extends ViewModel {

    private final MutableLiveData<PaymentResult> paymentSuccessResult = new MutableLiveData<>();
    private final MutableLiveData<ExecutePaymentResponse> executeSuccessResult = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * Stays null until initRepository or the first initiatePayment builds it, and it is released
     * in onCleared.
     */
    private BkashRepository repository;
    /**
     * Reused by executePaymentProcess, so it always holds the config from the latest
     * initRepository or initiatePayment call.
     */
    private BkashConfig savedConfig;

    public LiveData<PaymentResult> getPaymentSuccessResult() {
        return paymentSuccessResult;
    }

    public LiveData<ExecutePaymentResponse> getExecuteSuccessResult() {
        return executeSuccessResult;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public void initRepository(BkashConfig config) {
        this.savedConfig = config;
        this.repository = new BkashRepository(config);
    }

    public void initiatePayment(BkashConfig config, String amount, String invoiceNumber, String payerReference, String callbackUrl) {
        this.savedConfig = config;

        // The repository is built only once, so a later config reaches checkout as an argument but
        // does not rebuild the repository.
        if (repository == null) {
            initRepository(config);
        }

        // postValue is used throughout because it may be called from any thread, including the
        // repository's callback threads.
        isLoading.postValue(true);

        repository.checkout(config, amount, invoiceNumber, payerReference, callbackUrl, new BkashPaymentCallback() {
            @Override
            public void onSuccess(String bkashUrl, String paymentId) {
                isLoading.postValue(false);
                paymentSuccessResult.postValue(new PaymentResult(bkashUrl, paymentId));
            }

            @Override
            public void onError(String msg) {
                isLoading.postValue(false);
                errorMessage.postValue(msg);
            }
        });
    }

    public void executePaymentProcess(String paymentId) {
        // Without this guard, calling execute before checkout would pass a null config or
        // dereference a null repository.
        if (savedConfig == null || repository == null) {
            errorMessage.postValue("BkashConfig is not initialized!");
            return;
        }

        isLoading.postValue(true);

        repository.executePayment(savedConfig, paymentId, new ApiCallback<ExecutePaymentResponse>() {
            @Override
            public void onSuccess(ExecutePaymentResponse response) {
                isLoading.postValue(false);
                executeSuccessResult.postValue(response);
            }

            @Override
            public void onError(String msg) {
                isLoading.postValue(false);
                errorMessage.postValue(msg);
            }
        });
    }

    // ViewModel is being cleared, so release the repository's thread pool
    @Override
    protected void onCleared() {
        super.onCleared();
        if (repository != null) {
            repository.clearThreadPool();
        }
    }

    /**
     * Immutable pair holding the checkout URL and its payment id, which is later passed back to
     * executePaymentProcess.
     */
    public static class PaymentResult {
        private final String bkashUrl;
        private final String paymentId;

        public PaymentResult(String bkashUrl, String paymentId) {
            this.bkashUrl = bkashUrl;
            this.paymentId = paymentId;
        }

        public String getBkashUrl() {
            return bkashUrl;
        }

        public String getPaymentId() {
            return paymentId;
        }
    }
}
