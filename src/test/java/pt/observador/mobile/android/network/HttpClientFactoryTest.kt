/*
 * Checks that OkHttpClientProvider, once the application has set its factory, builds clients that
 * keep React Native's cookie jar. Those clients must send the app's User-Agent from UserAgentUtil
 * when a request has none.
 */
package pt.observador.mobile.android.network

import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.modules.network.ReactCookieJarContainer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pt.observador.mobile.android.LocalServer
import pt.observador.mobile.android.TestMainApplication
import pt.observador.mobile.android.utils.UserAgentUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMainApplication::class)
class HttpClientFactoryTest {
  @Test
  fun reactNativeClientsAddTheAppUserAgentAndKeepTheCallers() {
    val client = OkHttpClientProvider.createClient()
    assertTrue(client.cookieJar is ReactCookieJarContainer)
    LocalServer("ok".toByteArray()).use { server ->
      client.newCall(Request.Builder().url(server.url()).build()).execute().close()
      // A caller's own header, given here in lower case, must reach the server as is rather than
      // being replaced.
      client.newCall(Request.Builder().url(server.url()).header("user-agent", "Own/1").build()).execute().close()
      val expected = UserAgentUtil.buildUserAgent(RuntimeEnvironment.getApplication())
      // The order follows the two calls, since execute blocks until each response is back.
      assertEquals(listOf(expected, "Own/1"), server.userAgents)
    }
  }
}
