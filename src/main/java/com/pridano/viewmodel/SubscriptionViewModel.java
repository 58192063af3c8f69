/*
 * Forwards subscription checks and registrations from the UI to a SubscriptionRepository and
 * returns its LiveData results unchanged. The overloads differ only in which optional values reach
 * the repository.
 */
package com.pridano.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridano.model.SubscriptionResponse;
import com.pridano.repository.SubscriptionRepository;

public class SubscriptionViewModel extends AndroidViewModel {
    private final SubscriptionRepository repository;

    public SubscriptionViewModel(Application application) {
        super(application);
        repository = new SubscriptionRepository();
    }

    /**
     * Same as the three-argument form, with an empty string as the activation code.
     */
    public LiveData<SubscriptionResponse> verifySubscription(String phone, String deviceId) {
        return repository.checkSubscription(phone, deviceId, "");
    }

    public LiveData<SubscriptionResponse> verifySubscription(String phone, String deviceId, String activationCode) {
        return repository.checkSubscription(phone, deviceId, activationCode);
    }

    /**
     * Shorter form without package ID or payment number; it calls the repository's seven-argument
     * overload.
     */
    public LiveData<SubscriptionResponse> registerSubscription(String name, String phone, String txnId, String deviceId, String activationCode, String packageType, String status) {
        return repository.registerSubscription(name, phone, txnId, deviceId, activationCode, packageType, status);
    }

    /**
     * Passes packageId and paymentNumber through in addition to the seven shared values.
     */
    public LiveData<SubscriptionResponse> registerSubscription(String name, String phone, String txnId, String deviceId, String activationCode, String packageType, String status, int packageId, String paymentNumber) {
        return repository.registerSubscription(name, phone, txnId, deviceId, activationCode, packageType, status, packageId, paymentNumber);
    }
}
