/*
 * Supplies the OkHttp client for React Native's network module, with a ReactCookieJarContainer for
 * cookies and UserAgentInterceptor adding a User-Agent to requests lacking one.
 */
package pt.observador.mobile.android.network

import android.content.Context

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.ReactCookieJarContainer

import okhttp3.OkHttpClient

class HttpClientFactory (private val context: Context): OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient {
        return OkHttpClient.Builder().cookieJar(ReactCookieJarContainer()).addInterceptor(UserAgentInterceptor(context)).build()
    }
}
