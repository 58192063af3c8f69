package com.pridano.repository;

import androidx.lifecycle.MutableLiveData;

import com.pridano.model.ServerModel;
import com.pridano.network.ApiService;
import com.pridano.network.RetrofitClient;
import com.pridano.network.ServerResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each call returns a new LiveData that receives the server list when the request finishes, or
 * null when it fails.
 */
public class ServerRepository {

    private final ApiService apiService = RetrofitClient.getApiService();

    public MutableLiveData<List<ServerModel>> getServers() {
        MutableLiveData<List<ServerModel>> liveData = new MutableLiveData<>();
        apiService.getServers().enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                ServerResponse body = response.body();
                liveData.postValue(response.isSuccessful() && body != null && body.isSuccess()
                        ? body.getServers() : null);
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                liveData.postValue(null);
            }
        });
        return liveData;
    }
}
