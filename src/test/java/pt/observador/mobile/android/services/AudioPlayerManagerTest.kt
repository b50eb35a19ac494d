/*
 * Robolectric tests that drive AudioPlayerManager as the app does: intents with ACTION_ names go
 * in through startCommand, and replies come back as broadcasts under the
 * pt.observador.mobile.android prefix. Audio comes from a LocalServer serving silent WAV files,
 * and the main looper's clock is advanced in steps while the player works on its own thread. Some
 * tests also bind a MediaBrowser to the service's session, as a car or system controller would, to
 * check session state and library browsing. JUnit makes a new instance per test, so each test gets
 * a fresh service, destroyed with the server afterwards.
 */
package pt.observador.mobile.android.services

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.google.android.gms.measurement.AppMeasurementService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import pt.observador.mobile.android.LocalServer
import pt.observador.mobile.android.MainActivity
import pt.observador.mobile.android.R
import pt.observador.mobile.android.TestMainApplication
import pt.observador.mobile.android.utils.UserAgentUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMainApplication::class)
class AudioPlayerManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  init {
    // Android grants the manifest's normal permissions at install; Firebase Analytics logs its
    // events only with them and when it starts with FA loggable.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    ShadowLog.setLoggable("FA", Log.VERBOSE)
  }
  /**
   * create() runs the service's onCreate, which the notification test relies on.
   */
  private val service = Robolectric.buildService(AudioPlayerManager::class.java).create()
  private var server: LocalServer? = null

  @After
  fun tearDown() {
    service.destroy()
    server?.close()
  }

  /** Serves a silent mono 8 kHz 16-bit WAV of the given length and gives its url. */
  private fun wav(seconds: Int): String {
    // At 8000 samples a second and 2 bytes a sample, the file holds 16000 bytes a second, so 3
    // seconds is 48000 data bytes.
    val size = seconds * 16000
    // A standard 44-byte PCM WAV header comes first. The RIFF size is 36 plus the data size,
    // followed by a 16-byte fmt chunk: format 1, one channel, 8000 Hz, 16000 bytes a second, block
    // align 2 and 16 bits. The zero-filled data is silence.
    val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size)
    // Chunks of 4000 bytes, a quarter second of audio each, arrive 50 ms apart, so the file loads
    // faster than it plays but not all at once. The server is kept for teardown and for the
    // User-Agent check.
    return LocalServer(wav.array(), "audio/wav", 4000).also { server = it }.url("/audio.wav")
  }

  private fun send(action: String, vararg extras: Pair<String, Any>) {
    val intent = Intent(action)
    // Only Double and String extras are handled; any other type fails the cast.
    extras.forEach { (key, value) -> if (value is Double) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
    // The intent goes straight to onStartCommand, without the system's queue.
    service.withIntent(intent).startCommand(0, 1)
  }

  private fun play(url: String?, audioID: String, mediaType: String = "podcast") =
      send("ACTION_PLAY_AUDIO", *listOfNotNull(url?.let { "url" to it }, "audioID" to audioID, "mediaType" to mediaType).toTypedArray())

  /** Lets the clock run in small steps, so that the player's own thread keeps up. */
  private fun runUntil(maxMs: Long = 30000, done: () -> Boolean = { false }) {
    // Each round sleeps 5 ms of real time but advances the looper 50 ms, so maxMs counts simulated
    // time. done is checked before every step, so a condition already true costs nothing.
    var ms = 0L
    while (!done() && ms < maxMs) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      ms += 50
    }
  }

  /**
   * The extras!! fails the test if a matching broadcast carries no extras.
   */
  private fun broadcasts(name: String): List<Bundle> =
      shadowOf(app).broadcastIntents.filter { it.action == "pt.observador.mobile.android.$name" }.map { it.extras!! }

  private fun state(): Bundle {
    send("ACTION_GET_STATE")
    // The latest response is read without running the looper, so the service must answer during
    // startCommand itself.
    return broadcasts("PLAYER_STATE_RESPONSE").last()
  }

  private fun connect(): MediaBrowser {
    val component = ComponentName(app, AudioPlayerManager::class.java)
    // Robolectric binds nothing by itself. This maps the session-service intent to the service's
    // own binder, so the browser connects to the same instance the intents reach.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component), component,
        service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    val browser = MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync()
    // The connection completes through the looper, so the clock has to run until the future is
    // done.
    runUntil { browser.isDone }
    return browser.get()
  }

  @Test
  fun playsAudioBroadcastingItsProgressThenRewindsPausedAtTheEnd() {
    play(wav(3), "a1")
    runUntil { broadcasts("AUDIO_ENDED").isNotEmpty() }
    // The extra half second lets broadcasts that follow the end arrive before the state is read.
    runUntil(500)

    val playing = broadcasts("AUDIOPLAYER_STATUS").first { it.getBoolean("isPlaying") }
    assertEquals(listOf("a1", "podcast"), listOf(playing.getString("audioID"), playing.getString("mediaType")))
    assertEquals(listOf(3L), broadcasts("DURATION_UPDATE_EVENT").map { it.getLong("durationInSeconds") }.distinct())
    assertTrue(broadcasts("CURRENT_TIME").map { it.getLong("currentTime") }.containsAll(listOf(0L, 1L, 2L)))
    assertTrue(broadcasts("LOADING_STATUS").any { it.getBoolean("isLoading") })
    assertEquals("a1", broadcasts("AUDIO_ENDED").single().getString("audioID"))
    val end = state()
    assertEquals(listOf("a1", false, 3L, 0L),
        listOf(end.getString("audioID"), end.getBoolean("isPlaying"), end.getLong("duration"), end.getLong("currentTime")))
    // The first request for the file must carry the app's User-Agent.
    assertEquals(UserAgentUtil.buildUserAgent(app), server!!.userAgents.first())
  }

  @Test
  fun stopPausesAudioThatTheSameAudioResumesAndAudioWithoutUrlLoadsNothing() {
    val url = wav(40)
    play(url, "a1")
    runUntil { state().getBoolean("isPlaying") }
    send("ACTION_STOP")
    // The paused status has to be broadcast within the STOP call itself.
    assertFalse(broadcasts("AUDIOPLAYER_STATUS").last().getBoolean("isPlaying"))
    send("ACTION_SEEK_TO_POSITION", "positionInSeconds" to 20.0)
    runUntil(1000)
    // Seeking while paused moves the position without resuming playback.
    assertEquals(listOf(false, 20L), state().let { listOf(it.getBoolean("isPlaying"), it.getLong("currentTime")) })

    play(url, "a1")
    // Playing the same audioID again keeps the position instead of loading from the start.
    assertEquals(20L, state().getLong("currentTime"))
    runUntil { state().getBoolean("isPlaying") }
    assertTrue(state().getLong("currentTime") >= 20)

    // With no url nothing new loads, and the earlier audio stays current and keeps playing on.
    play(null, "a2")
    val after = state()
    assertEquals(listOf("a1", 40L), listOf(after.getString("audioID"), after.getLong("duration")))
    assertTrue(after.getLong("currentTime") >= 20)
  }

  @Test
  fun currentTimeComesOnceASecondWhilePlayingAndStopsOnASessionPause() {
    val browser = connect()
    play(wav(40), "a1")
    runUntil { browser.isPlaying }
    val playing = broadcasts("CURRENT_TIME").size
    runUntil(3000)
    // At most four ticks in three simulated seconds allows one a second plus one at a boundary.
    assertTrue(broadcasts("CURRENT_TIME").size - playing <= 4)
    // A pause from the session, not from an intent, must stop the ticks as well.
    browser.pause()
    runUntil(100)
    val paused = broadcasts("CURRENT_TIME").size
    runUntil(3000)
    assertEquals(paused, broadcasts("CURRENT_TIME").size)
  }

  @Test
  fun seeksFifteenSecondsOrTheGivenSecondsNeverBelowZero() {
    play(wav(40), "a1")
    runUntil { state().getBoolean("isPlaying") }
    // Pausing first means the position changes only through the seeks below.
    send("ACTION_STOP")
    val positions = listOf(
        "ACTION_SEEK_TO_POSITION" to ("positionInSeconds" to 20.0),
        "ACTION_SEEK" to ("seekBy" to 1.0),
        "ACTION_SEEK" to ("seekBy" to -1.0),
        "ACTION_SEEK" to ("seekBy" to -2.5),
        "ACTION_SEEK" to ("seekBy" to -30.0),
    ).map { (action, extra) ->
      send(action, extra)
      state().getLong("currentTime")
    }
    // Traced: the seek goes to 20. A seekBy of 1 or -1 means a 15-second step, giving 35 and then
    // 20. A seekBy of -2.5 is taken as seconds, so 17.5 is reported as 17. A seekBy of -30 would
    // reach -12.5 and is held at 0.
    assertEquals(listOf(20L, 35L, 20L, 17L, 0L), positions)
  }

  @Test
  fun radioReplacesTheAudioAndStopEndsIt() {
    val browser = connect()
    play(wav(3), "a1")
    runUntil { state().getBoolean("isPlaying") }
    // This marks the index of the first broadcast sent after this point, which the radio switch
    // must produce.
    val before = shadowOf(app).broadcastIntents.size

    send("ACTION_PLAY_RADIO")
    runUntil(500)
    val switched = shadowOf(app).broadcastIntents[before].extras!!
    // That first broadcast reports the podcast, by name and type, as no longer playing.
    assertEquals(listOf(false, "a1", "podcast"),
        listOf(switched.getBoolean("isPlaying"), switched.getString("audioID"), switched.getString("mediaType")))
    assertEquals("radio-observador", browser.currentMediaItem!!.mediaId)
    assertTrue(browser.playWhenReady)
    assertEquals(Player.STATE_BUFFERING, browser.playbackState)

    send("ACTION_STOP")
    runUntil(500)
    assertEquals(Player.STATE_IDLE, browser.playbackState)

    // A STOP right after a radio play must not keep a later radio play from starting again.
    play("radio", "r1", "radio")
    send("ACTION_STOP")
    play("radio", "r1", "radio")
    runUntil(500)
    assertEquals(Player.STATE_BUFFERING, browser.playbackState)
  }

  @Test
  fun releaseAndCleanStopsOnlyAudioOfTypeAudio() {
    val browser = connect()
    val url = wav(40)
    play(url, "a1")
    runUntil { browser.isPlaying }
    send("ACTION_RELEASE_AND_CLEAN")
    runUntil(100)
    // For mediaType podcast, RELEASE_AND_CLEAN leaves the player loaded.
    assertNotEquals(Player.STATE_IDLE, browser.playbackState)

    // This is the same file, tagged audio, which RELEASE_AND_CLEAN does stop.
    play(url, "a2", "audio")
    runUntil { browser.isPlaying }
    send("ACTION_RELEASE_AND_CLEAN")
    runUntil(100)
    assertEquals(Player.STATE_IDLE, browser.playbackState)
  }

  @Test
  fun carsBrowseTheRadioAndAnyItemTheySetPlaysIt() {
    // Android binds the measurement service that the manifest declares; Robolectric needs its binder.
    val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, measurement.javaClass),
        measurement.onBind(Intent("com.google.android.gms.measurement.START")))
    val browser = connect()
    val root = browser.getLibraryRoot(null).get().value!!
    // The root is asked for twice, yet app_car_enter must be logged only once below.
    browser.getLibraryRoot(null).get()
    assertEquals("root-observador", root.mediaId)
    assertEquals(true, root.mediaMetadata.isBrowsable)
    assertEquals(listOf("radio-observador"), browser.getChildren(root.mediaId, 0, 10, null).get().value!!.map { it.mediaId })
    // Any id, known or not, resolves to the radio item.
    assertEquals("radio-observador", browser.getItem("any").get().value!!.mediaId)

    play(wav(40), "a1")
    runUntil { browser.isPlaying }
    repeat(2) {
      // Whatever item the controller sets, the radio plays in its place.
      browser.setMediaItem(MediaItem.Builder().setMediaId("other").build())
      browser.play()
      runUntil(500)
    }
    assertEquals("radio-observador", browser.currentMediaItem!!.mediaId)
    assertTrue(browser.playWhenReady)
    // The app hears of the switch as radio with no audioID.
    assertEquals(listOf("radio", null), broadcasts("AUDIOPLAYER_STATUS").last().let { listOf(it.getString("mediaType"), it.getString("audioID")) })
    val times = broadcasts("CURRENT_TIME").size

    // A play with an empty list restores the radio too, from position 0.
    browser.clearMediaItems()
    browser.play()
    runUntil(500)
    assertEquals(listOf("radio-observador", 0L), listOf(browser.currentMediaItem!!.mediaId, browser.currentPosition))

    runUntil(5000)
    // The radio sends no CURRENT_TIME ticks.
    assertEquals(times, broadcasts("CURRENT_TIME").size)
    // Firebase Analytics logs its events from its own thread.
    runUntil { ShadowLog.getLogsForTag("FA").count { it.msg.contains("name=app_car_play") } >= 2 }
    val events = ShadowLog.getLogsForTag("FA").map { it.msg }
    assertEquals(1, events.count { it.contains("name=app_car_enter") })
    // Only the two setMediaItem plays count; the play after clearMediaItems logs no app_car_play.
    assertEquals(2, events.count { it.contains("name=app_car_play") })
  }

  @Test
  fun createPostsTheForegroundNotification() {
    val shadow = shadowOf(service.get())
    val notification: Notification = shadow.lastForegroundNotification
    assertEquals(1, shadow.lastForegroundNotificationId)
    assertEquals("service_channel", notification.channelId)
    assertEquals(R.drawable.ic_small_icon, notification.smallIcon.resId)
    // The shadow exposes the intent inside the PendingIntent, so its target can be checked.
    assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(notification.contentIntent).savedIntent.component)
  }

  @Test
  fun removingTheTaskReleasesThePlayerAndStopsTheServiceWhoseDestroyReleasesTheSession() {
    val browser = connect()
    play(wav(40), "a1")
    runUntil { browser.isPlaying }
    // The test reaches the ExoPlayer behind the session's ForwardingPlayer to check its release
    // directly.
    val player = (service.get().sessions.single().player as ForwardingPlayer).wrappedPlayer as ExoPlayer
    service.get().onTaskRemoved(null)
    assertTrue(player.isReleased)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)

    service.destroy()
    // Destroying the service releases the session, which the browser sees as a disconnection once
    // the looper runs.
    runUntil { !browser.isConnected }
    assertFalse(browser.isConnected)
    val sent = broadcasts("CURRENT_TIME").size
    runUntil(3000)
    // No CURRENT_TIME ticks may follow destruction.
    assertEquals(sent, broadcasts("CURRENT_TIME").size)
  }
}
