/*
 * Sends subscription registration and status checks to api.php and hands the typed
 * SubscriptionResponse back through LiveData. Each method builds a request object, hands the
 * Retrofit enqueue to a two-thread pool owned by this instance, and returns a LiveData at once.
 * That LiveData later receives the parsed body, or null when the status isn't successful, the body
 * is empty or the call fails. Observers must treat null as the failure case, and the cause is
 * logged only for network failures.
 */
package com.pridano.repository;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridano.model.SubscriptionRequest;
import com.pridano.model.SubscriptionResponse;
import com.pridano.model.VerifyRequest;
import com.pridano.network.RetrofitClient;
import com.pridano.network.ApiService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionRepository {

    private final ApiService apiService = RetrofitClient.getApiService();
    private final ExecutorService executorService = Executors.newFixedThreadPool(2);

    /**
     * Wraps phone, device id and activation code in a VerifyRequest. The result is posted
     * asynchronously, so the returned LiveData starts with no value.
     */
    public LiveData<SubscriptionResponse> checkSubscription(String phone, String deviceId, String activationCode) {
        MutableLiveData<SubscriptionResponse> data = new MutableLiveData<>();

        executorService.execute(() -> {
            // Creating the POST request using VerifyRequest
            apiService.verifySubscription(new VerifyRequest(phone, deviceId, activationCode))
                    .enqueue(new Callback<SubscriptionResponse>() {
                        @Override
                        public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                data.postValue(response.body());
                            } else {
                                data.postValue(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                            Log.e("SubRepo", "Verify Failed: " + t.getMessage());
                            data.postValue(null);
                        }
                    });
        });

        return data;
    }

    public LiveData<SubscriptionResponse> registerSubscription(String name, String phone, String txnId, String deviceId, String activationCode, String packageType, String status) {
        // Uses 0 for packageId and null for paymentNumber, then delegates to the full overload.
        return registerSubscription(name, phone, txnId, deviceId, activationCode, packageType, status, 0, null);
    }

    /**
     * The request object is built on the calling thread before the task is queued, so it holds the
     * arguments as they were at call time. The seven base fields go to the constructor, and the
     * package id and payment number are attached through withPackage.
     */
    public LiveData<SubscriptionResponse> registerSubscription(String name, String phone, String txnId, String deviceId, String activationCode, String packageType, String status, int packageId, String paymentNumber) {
        MutableLiveData<SubscriptionResponse> data = new MutableLiveData<>();

        // DEBUG LOG
        Log.d("CHECK_DATA", "Sending Name: " + name + " | Phone: " + phone);

        // Create the request object
        SubscriptionRequest request = new SubscriptionRequest(
                name, phone, txnId, deviceId, activationCode, packageType, status
        ).withPackage(packageId, paymentNumber);

        executorService.execute(() -> {
            apiService.registerSubscription(request).enqueue(new Callback<SubscriptionResponse>() {
                @Override
                public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        data.postValue(response.body());
                    } else {
                        data.postValue(null);
                    }
                }

                @Override
                public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                    Log.e("SubRepo", "Register Failed: " + t.getMessage());
                    data.postValue(null);
                }
            });
        });

        return data;
    }
}
