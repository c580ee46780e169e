/*
 * Declares the OCR and preview HTTP services, the one OkHttpClient they share with downloads, and
 * small call helpers. Base URLs come from string resources, and Gson maps replies to ApiResponse,
 * OcrTask or Preview. formBody sends an already encoded form string as is, such as one built with
 * encodeBase64. awaitBody and awaitResult suspend until a call completes.
 */
package com.tools.app.net

import com.tools.app.App
import com.tools.app.R
import model.OcrTask
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.await
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface OcrApi {
    @POST("submit")
    fun submit(@Body body: RequestBody): Call<ApiResponse<OcrTask>>

    @POST("query")
    fun query(@Body body: RequestBody): Call<ApiResponse<OcrTask>>

    @POST("table/submit")
    fun submitTask(@Body body: RequestBody): Call<ApiResponse<List<OcrTask>>>

    @POST("table/query")
    fun queryTask(@Body body: RequestBody): Call<ApiResponse<OcrTask.TaskResult>>
}

interface PreviewApi {
    @POST("upload")
    fun upload(@Body body: MultipartBody): Call<Preview>
}

/**
 * result is null when the reply lacks it, so a null from awaitResult also covers this case.
 */
class ApiResponse<T>(val result: T?)

class Preview(val data: Page?) {
    class Page(val url: String?)
}

val client = OkHttpClient()

/**
 * Each call builds a new Retrofit. The lazy services keep one instance per base URL.
 */
fun retrofit(url: Int): Retrofit = Retrofit.Builder().baseUrl(App.app.getString(url)).client(client)
    .addConverterFactory(GsonConverterFactory.create()).build()

private val preview by lazy { retrofit(R.string.preview_url).create(PreviewApi::class.java) }

fun previewApi(): PreviewApi = preview

fun formBody(params: String): RequestBody = params.toRequestBody("application/x-www-form-urlencoded".toMediaType())

/** The body, or with awaitResult the wrapper's result; null on any failure. */
suspend fun <T : Any> awaitBody(call: Call<T>): T? = runCatching { call.await() }.getOrNull()

suspend fun <T> awaitResult(call: Call<ApiResponse<T>>): T? = awaitBody(call)?.result
