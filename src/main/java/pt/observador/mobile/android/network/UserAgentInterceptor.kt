/*
 * Adds an app-specific User-Agent header to outgoing OkHttp requests that lack one, while requests
 * already carrying one pass through unchanged.
 */
package pt.observador.mobile.android.network

import android.content.Context

import okhttp3.Interceptor
import okhttp3.Response

import pt.observador.mobile.android.utils.UserAgentUtil

class UserAgentInterceptor(private val context: Context) : Interceptor {
    /**
     * Built once, on first use, per interceptor instance, so device and version details are read a
     * single time.
     */
    private val userAgent: String by lazy {
        UserAgentUtil.buildUserAgent(context)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.headers["User-Agent"] != null) {
            return chain.proceed(originalRequest)
        }

        val newRequest = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .build()

        return chain.proceed(newRequest)
    }
}
