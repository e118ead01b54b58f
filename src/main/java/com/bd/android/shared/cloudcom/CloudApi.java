package com.bd.android.shared.cloudcom;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import v6.o_2;
import v6.y_2;

public interface CloudApi {
    /**
     * The first argument receives the upload URL from CloudApiClient.buildCall, despite its name.
     */
    @o_2
    Call<ResponseBody> uploadFile(
            @y_2 String file,
            @v6.a_2 RequestBody body
    );
}
