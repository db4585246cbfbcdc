/*
 * Watches each HTTP response for status 401, 402 or 403 and passes a user-facing message to the
 * callback, but always returns the response unchanged.
 */
package com.garletro.clone.data.remote

import okhttp3.Interceptor
import okhttp3.Response

class ApiErrorInterceptor(private val onAuthError: (String) -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val resp = chain.proceed(chain.request())
        when (resp.code) {
            401 -> onAuthError("API Key 无效，请重新输入")
            402 -> onAuthError("账户余额不足，请充值")
            403 -> onAuthError("无权限访问该模型")
        }
        return resp
    }
}
