/*
 * Declares a single Retrofit POST endpoint whose full URL is given on each call, sending a raw
 * request body.
 */
package com.bd.android.shared.cloudcom;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.POST;
import retrofit2.http.Url;

public interface CloudApi {
    @POST
    Call<ResponseBody> uploadFile(
            @Url String file,
            @retrofit2.http.Body RequestBody body
    );
}
