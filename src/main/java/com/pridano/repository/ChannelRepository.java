/*
 * Wraps the channel endpoints and turns each asynchronous Retrofit call into a MutableLiveData
 * that the caller observes. Each method creates a fresh LiveData, enqueues the call and returns at
 * once. The result arrives later through postValue from the callback, so observers see nothing
 * until the request ends. Upload reports the server's trimmed reply text or a string starting with
 * "error: ". Listing reports a list that is empty on any failure, and delete reports a boolean.
 * All three use the one ApiService taken from RetrofitClient in the constructor.
 */
package com.pridano.repository;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.pridano.model.Channel;
import com.pridano.network.ApiService;
import com.pridano.network.RetrofitClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelRepository {

    private ApiService apiService;

    public ChannelRepository() {
        apiService = RetrofitClient.getApiService();
    }

    /**
     * Sends the image and three text fields as one multipart request. On HTTP success the LiveData
     * gets the trimmed reply. Otherwise it gets "error: " followed by the error body, an exception
     * message or the network failure message, so callers tell the cases apart by that prefix.
     */
    public MutableLiveData<String> uploadChannel(
            File imageFile,
            String channelName,
            String channelLink,
            String selectedCategory
    ) {

        MutableLiveData<String> liveData = new MutableLiveData<>();

        // A new random UUID is made on every call, so the client picks the channel id, and
        // uploading the same channel twice gives two different ids.
        RequestBody channelId = RequestBody.create(MediaType.parse("text/plain"), UUID.randomUUID().toString());

        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), channelName);

        RequestBody link = RequestBody.create(MediaType.parse("text/plain"), channelLink);

        RequestBody category =
                RequestBody.create(MediaType.parse("text/plain"), selectedCategory);

        // The file is read when OkHttp writes the request, after this method returns, so imageFile
        // must still exist and be readable then.
        RequestBody reqFile =
                RequestBody.create(MediaType.parse("image/*"), imageFile);

        MultipartBody.Part channelImage =
                MultipartBody.Part.createFormData("channelImage", imageFile.getName(), reqFile);

        Call<ResponseBody> call = apiService.uploadChannel(
                channelId,
                name,
                link,
                category,
                channelImage
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String res = response.body().string().trim();
                        liveData.postValue(res);
                    } catch (Exception e) {
                        liveData.postValue("error: " + e.getMessage());
                    }
                } else {
                    try {
                        // Non-2xx replies land here, and the server's error text, if any, goes
                        // after the prefix.
                        String err = response.errorBody() != null
                                ? response.errorBody().string()
                                : "Unknown error";
                        liveData.postValue("error: " + err);
                    } catch (Exception e) {
                        liveData.postValue("error: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {

                // Covers network failures; a null message shows up as the text null after the
                // prefix.
                liveData.postValue("error: " + t.getMessage());

            }
        });

        return liveData;
    }

    /**
     * Fetches all channels and posts a list built from the JSON reply. An HTTP error, success
     * false, malformed JSON or a network failure all post an empty list, so an empty result can't
     * be told apart from having no channels.
     */
    public MutableLiveData<List<Channel>> getChannels() {

        MutableLiveData<List<Channel>> liveData = new MutableLiveData<>();

        apiService.getChannels().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        String res = response.body().string();
                        Log.d("ChannelRepository", res);
                        JSONObject jsonObject = new JSONObject(res);

                        // A missing success key counts as false.
                        boolean success = jsonObject.optBoolean("success", false);

                        if (success) {

                            // If success is true but the channels array is missing, getJSONArray
                            // throws and the catch below posts an empty list.
                            JSONArray array = jsonObject.getJSONArray("channels");

                            List<Channel> channels = new ArrayList<>();

                            for (int i = 0; i < array.length(); i++) {

                                JSONObject obj = array.getJSONObject(i);

                                // Missing string fields become empty strings. is_active defaults
                                // to 1, so a row without it counts as active, and only the value 1
                                // means active: 0 or 2 both give false.
                                Channel channel = new Channel(
                                        obj.optString("channel_id"),
                                        obj.optString("channel_name"),
                                        obj.optString("channel_link"),
                                        obj.optString("channel_category"),
                                        obj.optString("channel_image_url"),
                                        obj.optInt("is_active", 1) == 1
                                );

                                channels.add(channel);
                            }

                            liveData.postValue(channels);

                        } else {
                            liveData.postValue(new ArrayList<>());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        liveData.postValue(new ArrayList<>());
                    }

                } else {
                    liveData.postValue(new ArrayList<>());
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {

                liveData.postValue(new ArrayList<>());
                // String.valueOf turns a null failure message into the text null before logging.
                Log.d("ChannelRepository", String.valueOf(t.getMessage()));

            }
        });

        return liveData;
    }

    /**
     * Asks the server to delete the channel with this id. It posts true only when the reply is an
     * HTTP success whose JSON body has success true. Anything else, including a body that isn't
     * JSON, posts false.
     */
    public MutableLiveData<Boolean> deleteChannel(String channelId) {

        MutableLiveData<Boolean> liveData = new MutableLiveData<>();

        apiService.deleteChannel(channelId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        String res = response.body().string();
                        JSONObject obj = new JSONObject(res);
                        boolean success = obj.optBoolean("success", false);
                        liveData.postValue(success);
                    } catch (Exception e) {
                        e.printStackTrace();
                        liveData.postValue(false);
                    }

                } else {
                    liveData.postValue(false);
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {

                liveData.postValue(false);

            }
        });

        return liveData;
    }

}
