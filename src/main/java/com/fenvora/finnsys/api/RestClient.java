/*
 * Sends the app's HTTP requests through Retrofit. Each static method builds a fresh Api for its
 * base URL, and all of them share one OkHttpClient. callService posts form fields to the address
 * saved in the session, while the master and KYC calls go to getServicesUrl.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class RestClient {

    interface Api {
        // The advisor's app server: every call is a form post to its address.
        @FormUrlEncoded
        @POST(".")
        Call<String> callService(@FieldMap Map<String, Object> params);

        /**
         * The Observable is cold, so the request starts only when something subscribes to it.
         */
        @GET("bse/{file}")
        Observable<String> getBseMaster(@Path("file") String file);

        // baseUrl comes percent-encoded from the caller, so the values are sent as they are.
        @GET("nse/master")
        Observable<String> fetchNseMaster(@QueryMap(encoded = true) Map<String, Object> params);

        /**
         * A null argument leaves its query parameter out of the URL.
         */
        @GET("kyc/status")
        Call<CheckKycResponse> checkKYCStatus(@Query("arn") String arn, @Query("investorId") String investorId,
                                              @Query("pan") String pan);
    }

    /**
     * Shared so that every Api built below reuses one connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static Api api(String baseUrl) {
        // Scalars comes before Gson, so String bodies are read as plain text and Gson handles
        // CheckKycResponse. A base URL that does not end in "/", or an empty one such as a missing
        // session key, makes the builder throw.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    public static void callService(Context context, Map<String, Object> params, Callback<String> callback) {
        // enqueue returns at once, and the callback runs later on the main thread.
        api(URLConstants.getBaseUrl(context)).callService(params).enqueue(callback);
    }

    public static Observable<String> getBseMaster(String file) {
        return api(URLConstants.getServicesUrl()).getBseMaster(file);
    }

    public static Observable<String> fetchNseMaster(Map<String, Object> params) {
        return api(URLConstants.getServicesUrl()).fetchNseMaster(params);
    }

    public static void checkKYCStatus(String arn, String investorId, String pan, Callback<CheckKycResponse> callback) {
        api(URLConstants.getServicesUrl()).checkKYCStatus(arn, investorId, pan).enqueue(callback);
    }
}
