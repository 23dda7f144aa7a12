/*
 * Declares one Retrofit call that POSTs a ChatRequest body to v1/chat/completions and parses a
 * ChatResponse.
 */
package com.eltetec.txtreaderlib.interfaces;

import com.eltetec.txtreaderlib.bean.ChatRequest;
import com.eltetec.txtreaderlib.bean.ChatResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChatGPTService {
    @POST("v1/chat/completions")
    Call<ChatResponse> postMessage(@Body ChatRequest request);
}
