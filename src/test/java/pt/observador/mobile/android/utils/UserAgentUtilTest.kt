/*
 * Checks the User-Agent that UserAgentUtil builds from Build's release, model and ID and from the
 * app's version code. userAgent gives the expected string for a given version.
 */
package pt.observador.mobile.android.utils

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.observador.mobile.android.TestMainApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMainApplication::class)
class UserAgentUtilTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun userAgent(version: String) =
      "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID}) " +
          "ObservadorAppAndroid/$version ObservadorApp/$version"

  @Test
  fun readsTheVersionCodeAsMajorMinorPatch() {
    assertEquals(userAgent("1.0.0"), UserAgentUtil.buildUserAgent(app))
    // The version code 5040300 must read as 5.4.3.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 5040300
    assertEquals(userAgent("5.4.3"), UserAgentUtil.buildUserAgent(app))
  }

  @Test
  fun missingPackageInfoGivesZeroVersion() {
    // With the package gone, the lookup fails and the version falls back to 0.0.0 instead of the
    // build failing.
    shadowOf(app.packageManager).removePackage(app.packageName)
    assertEquals(userAgent("0.0.0"), UserAgentUtil.buildUserAgent(app))
  }
}
