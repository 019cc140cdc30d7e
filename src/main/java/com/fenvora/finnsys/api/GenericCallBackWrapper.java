/*
 * Adapts a Retrofit string callback to a GenericResponseInterface listener, splitting each outcome
 * three ways.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Hands a successful response, an HTTP error or a failure to the screen's listener.
public class GenericCallBackWrapper implements Callback<String> {

    private final GenericResponseInterface<String> listener;

    public GenericCallBackWrapper(Context context, GenericResponseInterface<String> listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Only 2xx codes reach onResponse; any other status goes to onResponseError without the
        // response.
        if (response.isSuccessful()) {
            listener.onResponse(call, response);
        } else {
            listener.onResponseError();
        }
    }

    /**
     * Called for network or conversion failures, where no HTTP response exists.
     */
    @Override
    public void onFailure(Call<String> call, Throwable t) {
        listener.onFailure(call, t);
    }
}
