/*
 * Declares the Retrofit endpoints for plain and streamed chat completions, file upload and model
 * listing. Every call is a suspend function returning a Retrofit Response, so callers must check
 * the status and body themselves.
 */
package com.garletro.clone.data.remote

import com.garletro.clone.data.model.ChatRequest
import com.garletro.clone.data.model.ChatResponse
import com.garletro.clone.data.model.FileObject
import com.garletro.clone.data.model.ModelListResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming

interface DeepSeekApi {

    @POST("chat/completions")
    suspend fun chatCompletions(@Body request: ChatRequest): Response<ChatResponse>

    /**
     * Streaming keeps the body unbuffered so server-sent events can be read as they arrive, and
     * identity encoding asks the server not to compress the stream.
     */
    @Headers("Accept: text/event-stream", "Cache-Control: no-cache", "Accept-Encoding: identity")
    @POST("chat/completions")
    @Streaming
    suspend fun chatCompletionsStream(@Body request: ChatRequest): Response<ResponseBody>

    @Multipart
    @POST("files")
    suspend fun uploadFile(
        @Part("purpose") purpose: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<FileObject>

    @GET("models")
    suspend fun listModels(): Response<ModelListResponse>
}
