/*
 * Retrofit declarations for the three gateway calls, each a POST resolved against the base URL. A
 * token must be granted first, and create or execute is then sent with it. BkashRepository runs
 * each Call synchronously with execute() on its own threads.
 */
package com.selvazo.bkashpgw.network;

import com.selvazo.bkashpgw.model.AuthRequest;
import com.selvazo.bkashpgw.model.AuthResponse;
import com.selvazo.bkashpgw.model.CreatePaymentRequest;
import com.selvazo.bkashpgw.model.CreatePaymentResponse;
import com.selvazo.bkashpgw.model.ExecutePaymentRequest;
import com.selvazo.bkashpgw.model.ExecutePaymentResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * Credentials go in the username and password headers, and the app key and secret go in the
     * body.
     */
    @POST("tokenized/checkout/token/grant")
    Call<AuthResponse> grantToken(
            @Header("username") String username,
            @Header("password") String password,
            @Body AuthRequest request
    );

    /**
     * The id token is sent in Authorization exactly as given, with no scheme prefix added here.
     */
    @POST("tokenized/checkout/create")
    Call<CreatePaymentResponse> createPayment(
            @Header("Authorization") String idToken,
            @Header("X-APP-Key") String appKey,
            @Body CreatePaymentRequest request
    );

    @POST("tokenized/checkout/execute")
    Call<ExecutePaymentResponse> executePayment(
            @Header("Authorization") String idToken,
            @Header("X-APP-Key") String appKey,
            @Body ExecutePaymentRequest request
    );
}
