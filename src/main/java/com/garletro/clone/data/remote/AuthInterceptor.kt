package com.garletro.clone.data.remote

import com.garletro.clone.core.ClientProfile
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the Bearer key and the profile's User-Agent to every request. Both are read per request, so
 * a key saved after the client was built is used at once; with no key, no Authorization is sent.
 */
class AuthInterceptor(
    private val apiKey: () -> String?,
    private val profile: () -> ClientProfile
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("User-Agent", profile().userAgent)
        apiKey()?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        return chain.proceed(builder.build())
    }
}
