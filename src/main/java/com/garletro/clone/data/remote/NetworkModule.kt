/*
 * Lazily builds one shared OkHttp client and Retrofit service. The interceptors read the volatile
 * provider fields through lambdas on every request, so calling configure after the client exists
 * still takes effect. The base URL, by contrast, is fixed when retrofit is first built.
 */
package com.garletro.clone.data.remote

import com.garletro.clone.core.ApiConfig
import com.garletro.clone.core.ClientProfile
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    /**
     * These defaults hold until configure runs: no key, a default profile, and auth errors
     * ignored.
     */
    @Volatile private var apiKeyProvider: () -> String?   = { null }
    @Volatile private var profileProvider: () -> ClientProfile = { ClientProfile() }
    @Volatile private var onAuthError: (String) -> Unit   = {}

    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            // OkHttp readTimeout 是"相邻两块数据到达之间的最长静默"，并非总耗时；0 表示不限。
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            // HTTP/2 ping：长连接期间定期心跳
            .pingInterval(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor({ apiKeyProvider() }, { profileProvider() }))
            .addInterceptor(ApiErrorInterceptor { onAuthError(it) })
            .retryOnConnectionFailure(true)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: ApiConfig.BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: DeepSeekApi by lazy { retrofit.create(DeepSeekApi::class.java) }

    fun configure(
        apiKeyProvider: () -> String?,
        profileProvider: () -> ClientProfile,
        onAuthError: (String) -> Unit
    ) {
        this.apiKeyProvider   = apiKeyProvider
        this.profileProvider  = profileProvider
        this.onAuthError      = onAuthError
    }

    fun client(): OkHttpClient = okHttp

    /** System property that points the API at another server (read once, when the client is built). */
    const val BASE_URL_PROPERTY = "deepseek.api.base_url"
}
