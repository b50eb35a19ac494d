package pt.observador.mobile.android

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * Holds the last started instance in the companion; reading it before the first onStart throws
 * UninitializedPropertyAccessException.
 */
class MainActivity : ReactActivity() {

  companion object {
    lateinit var mainActivity: MainActivity;
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "observador"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  
  override fun onCreate(savedInstanceState: Bundle?) {
      // Passing null discards any saved state, so the activity always starts fresh rather than
      // restoring it.
      super.onCreate(null)
      // Let extra-large screens rotate freely; keep everything else in portrait
      val tabletSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
      // Only XLARGE counts as a tablet here; LARGE screens stay in portrait.
      val isTablet = tabletSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
      if (isTablet) {
          this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
      } else {
          this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }
  }

  override fun onStart() {
    super.onStart()

    // Reassigned on every start, so it points at the most recently started activity.
    mainActivity = this
  }
}
