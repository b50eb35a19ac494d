/*
 * Configures React Native for the app and, at start-up, hands React Native's network layer an
 * HttpClientFactory built from the application. The host loads the JS bundle from the "index"
 * module with Hermes on. The new architecture and developer support are off, and MainReactPackage
 * is the only package offered.
 */
package pt.observador.mobile.android

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

import pt.observador.mobile.android.network.HttpClientFactory

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false

        override val isHermesEnabled: Boolean = true
      }

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be ready before React Native loads native code. TestMainApplication puts it
    // in test mode just before this call.
    SoLoader.init(this, false)
    // React Native's network module builds its clients with the app's User-Agent.
    OkHttpClientProvider.setOkHttpClientFactory(HttpClientFactory(this))
  }
}
