package com.pridano.repository;

import androidx.lifecycle.MutableLiveData;

import com.pridano.model.AppModel;
import com.pridano.network.ApiService;
import com.pridano.network.RetrofitClient;
import com.pridano.network.AppsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each call returns a new LiveData that receives the app list when the request finishes, or
 * null when it fails.
 */
public class AppsRepository {

    private final ApiService apiService = RetrofitClient.getApiService();

    public MutableLiveData<List<AppModel>> getApps() {
        MutableLiveData<List<AppModel>> liveData = new MutableLiveData<>();
        apiService.getApps().enqueue(new Callback<AppsResponse>() {
            @Override
            public void onResponse(Call<AppsResponse> call, Response<AppsResponse> response) {
                AppsResponse body = response.body();
                liveData.postValue(response.isSuccessful() && body != null && body.isSuccess()
                        ? body.getApps() : null);
            }

            @Override
            public void onFailure(Call<AppsResponse> call, Throwable t) {
                liveData.postValue(null);
            }
        });
        return liveData;
    }
}
