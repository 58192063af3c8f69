package com.selvazo.bkashpgw.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The bKash ApiService for a base URL. The bkash.base_url setting, when given, replaces the URL that
 * BkashConfig passes in.
 */
public class RetrofitClient {

    public static ApiService getApiService(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("bkash.base_url", baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
