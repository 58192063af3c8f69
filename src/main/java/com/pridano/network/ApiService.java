/*
 * Declares the Retrofit endpoints the app calls, and each returns a Call that the caller must
 * enqueue or execute. The channel endpoints return a raw ResponseBody, which ChannelRepository
 * reads itself as text or JSON. The server, app and subscription endpoints are typed, so they rely
 * on the client's converter to build ServerResponse, AppsResponse and SubscriptionResponse. All
 * paths are relative and resolve against the base URL the Retrofit instance was built with.
 */
package com.pridano.network;

import com.pridano.model.SubscriptionRequest;
import com.pridano.model.SubscriptionResponse;
import com.pridano.model.VerifyRequest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    @Multipart
    @POST("add_channel.php")
    Call<ResponseBody> uploadChannel(
            @Part("channelId") RequestBody channelId,
            @Part("channelName") RequestBody channelName,
            @Part("channelLink") RequestBody channelLink,
            @Part("channelCategory") RequestBody channelCategory,
            @Part MultipartBody.Part channelImage
    );

    @GET("get_channels.php")
    Call<ResponseBody> getChannels();

    @FormUrlEncoded
    @POST("delete_channel.php")
    Call<ResponseBody> deleteChannel(
            @Field("channelId") String channelId
    );

    @GET("get_server.php")
    Call<ServerResponse> getServers();

    @GET("get_apps.php")
    Call<AppsResponse> getApps();

    /**
     * Registration and verification both post to api.php and differ only in the fixed action query
     * parameter and the JSON body they send.
     */
    @POST("api.php?action=register_subscription")
    Call<SubscriptionResponse> registerSubscription(
            @Body SubscriptionRequest requestData
    );

    @POST("api.php?action=verify_status")
    Call<SubscriptionResponse> verifySubscription(
            @Body VerifyRequest requestData
    );

}
