package pt.observador.mobile.android

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.observador.mobile.android.services.AudioPlayerManager
import java.time.Duration

/**
 * The start (README): does Android's part under Robolectric. Creates the real MainApplication and
 * launches MainActivity, then creates AudioPlayerManager and delivers the intents of -Dintents
 * ("ACTION key=value ...; ACTION ..."), letting the clock run -Dseconds after each, and prints
 * every broadcast that the service sends. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMainApplication::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("MainActivity started, requested orientation ${activity.requestedOrientation}")

    val service = Robolectric.buildService(AudioPlayerManager::class.java).create()
    val seconds = System.getProperty("seconds", "5").toInt()
    var printed = 0
    for (command in System.getProperty("intents", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = command.split(Regex("\\s+"))
      val intent = Intent(words[0])
      for ((key, value) in words.drop(1).map { it.split("=", limit = 2) }) {
        if (key == "seekBy" || key == "positionInSeconds") intent.putExtra(key, value.toDouble()) else intent.putExtra(key, value)
      }
      println("> $command")
      service.withIntent(intent).startCommand(0, 1)
      repeat(seconds * 20) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val sent = shadowOf(app).broadcastIntents
        while (printed < sent.size) {
          val broadcast = sent[printed++]
          val extras = broadcast.extras?.let { bundle -> bundle.keySet().sorted().associateWith { bundle.get(it) } }
          println("${broadcast.action} $extras")
        }
      }
    }
    service.destroy()
  }
}
