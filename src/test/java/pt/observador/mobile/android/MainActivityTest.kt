/*
 * Robolectric tests of MainActivity under TestMainApplication, where each start() builds a fresh
 * activity through its full setup. They check the orientation requested for each screen-size
 * qualifier and which instance the static mainActivity field holds.
 */
package pt.observador.mobile.android

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMainApplication::class)
class MainActivityTest {
  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun phonesAndLargeScreensStayPortraitXlargeScreensRotate() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().requestedOrientation)
    // Qualifiers only affect activities built afterwards, so each assertion starts a new one.
    RuntimeEnvironment.setQualifiers("large")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().requestedOrientation)
    RuntimeEnvironment.setQualifiers("xlarge")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, start().requestedOrientation)
  }

  @Test
  fun mainActivityIsTheLastStarted() {
    start()
    val second = start()
    assertSame(second, MainActivity.mainActivity)
  }
}
