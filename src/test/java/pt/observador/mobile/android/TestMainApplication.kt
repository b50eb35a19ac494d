package pt.observador.mobile.android

import com.facebook.soloader.SoLoader

/**
 * The real MainApplication, with SoLoader in test mode first: React Native's native libraries
 * can't load on the JVM.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    SoLoader.setInTestMode()
    super.onCreate()
  }
}
