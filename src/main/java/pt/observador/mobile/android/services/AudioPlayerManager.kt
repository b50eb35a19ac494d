/*
 * Runs audio playback as a foreground media library service: one ExoPlayer plays either a fixed
 * live radio stream or on-demand audio items, and its state is reported to the app through
 * broadcast Intents. Commands from the app arrive as Intent actions in onStartCommand and call the
 * player directly, while media controllers and car browsers reach it through the
 * MediaLibrarySession, which wraps it in a ForwardingPlayer. A player listener and a one-second
 * main-thread timer turn player events into status, loading, duration and position broadcasts.
 * currentMediaType and currentAudioID are shared by every path and decide whether the current item
 * is treated as live radio or as seekable audio.
 */
package pt.observador.mobile.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.analytics.FirebaseAnalytics
import pt.observador.mobile.android.MainActivity
import pt.observador.mobile.android.R
import pt.observador.mobile.android.utils.UserAgentUtil

class AudioPlayerManager : MediaLibraryService(), MediaLibrarySession.Callback {

    /*
    * Como funciona o ciclo de vida e a comunicação entre serviços e cliente?
    *
    * O serviço recebe os comandos através do onStartCommand e envia broadcasts para informar tudo o que se está a passar.
    * O hook onCreate roda só uma vez quando o serviço é criado.
    * O onStartCommand roda cada vez que este é chamado.
    */
    private var uri = "https://stream.example/api/livestream-redirect/STATION.mp3?dist=app-react-android"
    /**
     * Stream and artwork addresses; they are read only while the property initializers below run,
     * so changing them later does not affect radioItem.
     */
    private var artwork = "https://media.example/wp-content/uploads/images/icon_radio.png"

    /**
     * Metadata for the radio station as a playable, non-browsable leaf; both radioItem and the
     * browse and session callbacks hand this station out.
     */
    private val radioMetaData = MediaMetadata.Builder()
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
        .setTitle("Estação Exemplo")
        .setArtist("Aconteça o que acontecer")
        .setArtworkUri(Uri.parse(artwork))
        .build()

    private val radioItem = MediaItem.Builder()
        .setMediaId("radio-observador")
        .setUri(uri)
        .setMediaMetadata(radioMetaData)
        .build()

    /**
     * The browsable, non-playable root returned by onGetLibraryRoot; onGetChildren lists radioItem
     * under it.
     */
    private val rootData = MediaMetadata.Builder()
        .setIsBrowsable(true)
        .setIsPlayable(false)
        .build()

    private val rootItem = MediaItem.Builder()
        .setMediaId("root-observador")
        .setMediaMetadata(rootData)
        .build()

    /**
     * Makes the car-entry analytics event fire at most once per service instance.
     */
    private var alreadyLogged: Boolean = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var mediaSession: MediaLibrarySession
    private lateinit var player: Player
    private lateinit var forwardingPlayer: ForwardingPlayer

    /**
     * Starts as "radio" with a null audio ID, matching radioItem, which setupPlayer loads, so a
     * first radio play request with no ID takes the "continue" branch in playAudio.
     */
    private var currentMediaType: String = "radio"
    private var currentAudioID: String? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Broadcasts the position in whole seconds and reposts itself every 1000 ms until removed, for
     * example 61999 ms is sent as 61.
     */
    private val currentTimeRunnable: Runnable = object : Runnable {
        override fun run() {
            // The guard avoids touching player before onCreate has assigned it.
            if (::player.isInitialized) player.let { player ->
                val currentTimeInSeconds = player.currentPosition / 1000
                sendCurrentTimeUpdate(currentTimeInSeconds)
                handler.postDelayed(this, 1000) // Schedule the next update after 1 second
            }
        }
    }

    /**
     * Replaces the current item with a station item whose artist line is the given text, starting
     * at position 0.
     */
    private fun updateNowPlayingInfo(nowPlaying: String) {
        Log.d("AudioService", "Updating Now Playing Info: $nowPlaying")
        val newMetadata = MediaMetadata.Builder()
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setTitle("Estação Exemplo")
            .setArtist(nowPlaying)
            .setArtworkUri(Uri.parse(artwork))
            .build()

        val item = MediaItem.Builder()
            .setMediaId("audio-observador")
            .setUri(uri)
            .setMediaMetadata(newMetadata)
            .build()

        player.setMediaItem(item, 0)
    }

    private fun createAudioMediaItem(url: String, audioID: String, image: String, title: String, artist: String): MediaItem {
        val audioMetaData = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setArtworkUri(Uri.parse(image))
            .build()

        val item = MediaItem.Builder()
            .setMediaId(audioID)
            .setUri(Uri.parse(url))
            .setMediaMetadata(audioMetaData) // Usa o metadata correto
            .build()

        return item
    }

    /**
     * Order matters: the player must exist before the ForwardingPlayer wraps it, and both must
     * exist before the session is built around them.
     */
    override fun onCreate() {
        super.onCreate()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        startServiceInForeground()

        setupPlayer()

        // Controllers act through this wrapper: radio jumps to its default (live) position before
        // resuming, and other audio restarts the position timer.
        forwardingPlayer = object : ForwardingPlayer(player) {
            override fun play() {
                if (currentMediaType == "radio") {
                    seekToDefaultPosition()
                }
                if (currentMediaType != "radio") {
                    startCurrentTimeUpdates()
                }
                super.play()
                sendPlayerStateBroadcast(true)
            }
        }

        // Turns raw player events into the app's broadcasts; this listener sees changes from both
        // the Intent commands and the session controllers.
        if (::player.isInitialized) player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Playing means ready and requested to play; while not playing, loading is
                // reported true only when the player is buffering.
                val isPlaying = (player.playbackState == Player.STATE_READY && playWhenReady)
                sendPlayerStateBroadcast(isPlaying)
                if (currentMediaType != "radio") {
                    // Radio is live, so the position timer runs only for other media and follows
                    // playWhenReady.
                    if (playWhenReady) startCurrentTimeUpdates() else stopCurrentTimeUpdates()
                }
                if (!isPlaying) {
                    val isBuffering = player.playbackState == Player.STATE_BUFFERING
                    sendLoadingStatusBroadcast(isBuffering)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    sendPlayerStateBroadcast(true)
                    sendLoadingStatusBroadcast(false)
                    if (currentMediaType != "radio") {
                        // Duration and position are pushed once as playback actually starts, then
                        // the timer keeps the position current.
                        sendDurationUpdate(player.duration)
                        val currentTimeInSeconds = player.currentPosition / 1000
                        sendCurrentTimeUpdate(currentTimeInSeconds)
                    }
                } else {
                    sendPlayerStateBroadcast(false)
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // At the end of an item the player is paused and rewound instead of being left
                // ended, so the next play restarts it from zero.
                if (state == Player.STATE_ENDED) {
                    // Prepare the player for replaying the current item
                    prepareAudioForReplay()
                }
            }
        })

        val sessionActivityIntent = Intent(this, MainActivity::class.java)
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            sessionActivityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        mediaSession = MediaLibrarySession.Builder(this, forwardingPlayer, this)
            .setSessionActivity(sessionActivityPendingIntent)
            .build()
    }

    /**
     * Runs in onCreate, before the player is built, to put the service in the foreground with
     * notification ID 1.
     */
    private fun startServiceInForeground() {
        // Criar um canal de notificação para Android O e superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; the low importance and null sound keep the
            // notification silent.
            val channel = NotificationChannel(
                "service_channel",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Channel for Foreground Service"
                setSound(null, null) // Desativa o som da notificação
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        // Criar a notificação
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, "service_channel")
            .setContentTitle("Estação Exemplo")
            .setSmallIcon(R.drawable.ic_small_icon)
            .setContentIntent(pendingIntent)
            .build()

        // Iniciar o serviço em foreground
        startForeground(1, notification)
        Log.d("AudioPlayerManager", "startServiceInForeground: Serviço iniciado em primeiro plano.")
    }

    /**
     * Streams are fetched through an HTTP data source that sends the app's own user agent.
     */
    private fun setupPlayer() {

        // Setup the user agent
        val userAgent = UserAgentUtil.buildUserAgent(this)

        // Create the HTTP data source factory with the custom user agent
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)

        // Create the media source factory with the custom HTTP data source factory
        val mediaSourceFactory: MediaSource.Factory = DefaultMediaSourceFactory(httpDataSourceFactory)

        // Build the player with the custom media source factory
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // The radio item is loaded but neither prepared nor played; a command or
                // controller must start it.
                playWhenReady = false
                setMediaItem(radioItem)
            }
    }


    /**
     * Each map entry becomes a string parameter of the analytics event.
     */
    private fun logFirebaseEvent(eventName: String, parameters: Map<String, String>) {
        val bundle = Bundle().apply {
            for ((key, value) in parameters) {
                putString(key, value)
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    /**
     * Includes the current media type and audio ID so receivers can tell which item the state
     * belongs to.
     */
    fun sendPlayerStateBroadcast(isPlaying: Boolean) {
        val intent = Intent("pt.observador.mobile.android.AUDIOPLAYER_STATUS").apply {
            putExtra("isPlaying", isPlaying)
            putExtra("mediaType", currentMediaType)
            putExtra("audioID", currentAudioID)
        }
        sendBroadcast(intent)
    }

    fun sendLoadingStatusBroadcast(isLoading: Boolean) {
        val intent = Intent("pt.observador.mobile.android.LOADING_STATUS").apply {
            putExtra("isLoading", isLoading)
        }
        sendBroadcast(intent)
    }

    /**
     * The duration arrives in milliseconds and is sent as whole seconds; an unknown duration
     * (C.TIME_UNSET) gives a large negative number.
     */
    fun sendDurationUpdate(duration: Long) {
        val durationInSeconds = duration / 1000
        val intent = Intent("pt.observador.mobile.android.DURATION_UPDATE_EVENT").apply {
            putExtra("durationInSeconds", durationInSeconds)
        }
        sendBroadcast(intent)
    }

    fun sendCurrentTimeUpdate(currentTime: Long) {
        // Envia o tempo atual via broadcast
        val intent = Intent("pt.observador.mobile.android.CURRENT_TIME").apply {
            putExtra("currentTime", currentTime)
        }
        sendBroadcast(intent)
    }

    private fun sendAudioEndBroadcast() {
        val intent = Intent("pt.observador.mobile.android.AUDIO_ENDED").apply {
            putExtra("audioID", currentAudioID)
        }
        sendBroadcast(intent)
    }

    /**
     * Rewinding without releasing the item keeps it loaded for a replay.
     */
    fun prepareAudioForReplay() {
        // Send broadcast and correct state
        sendAudioEndBroadcast()

        // Pause the player and seek to the start
        player.pause()
        // Seek to the start of the media item
        player.seekTo(0)
    }

    /**
     * START_STICKY lets the system recreate the service with a null intent, which the null-safe
     * call below ignores, as it does any unknown action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        intent?.let {
            when (it.action) {
                "ACTION_PLAY_AUDIO" -> playAudio(it)
                "ACTION_PLAY_RADIO" -> playRadio()
                "ACTION_STOP" -> stopAndPause()
                "ACTION_SEEK" -> seekBy(it.getDoubleExtra("seekBy", 0.0))
                "ACTION_SEEK_TO_POSITION" -> seekToPosition(it.getDoubleExtra("positionInSeconds", 0.0))
                "ACTION_RELEASE_AND_CLEAN" -> releaseAndClean()
                "ACTION_GET_STATE" -> handleGetState()
            }
        }

        return START_STICKY
    }

    /**
     * Tells receivers that the previous non-radio item stopped before switching; setting radioItem
     * again starts it fresh from its default position.
     */
    private fun playRadio() {

        if (currentMediaType != "radio" && currentMediaType != "") {
            sendPlayerStateBroadcast(false)
        }
        currentMediaType = "radio"
        currentAudioID = null

        if (::player.isInitialized) player.apply {
            setMediaItem(radioItem)
            prepare()
            play()
        }
    }

    /**
     * Compares the requested type and ID with the current ones to choose between resuming and
     * loading a new item.
     */
    private fun playAudio(intent: Intent) {
        val audioID = intent.getStringExtra("audioID")
        val mediaType = intent.getStringExtra("mediaType") ?: ""

        // Verificar se estamos a continuar a reproduzir o mesmo áudio ou tipo de mídia
        if (mediaType == currentMediaType && currentAudioID == audioID) {
            Log.d("AudioPlayerManager", "Continuing media: ID=$audioID, MediaType=$currentMediaType")
            // A stopped player is idle and is prepared again; radio resumes at the live point.
            if (currentMediaType == "radio") player.seekToDefaultPosition()
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
        } else {
            // Without a URL the request is dropped before any state changes.
            val url = intent.getStringExtra("url") ?: return
            sendPlayerStateBroadcast(false)
            currentMediaType = mediaType
            currentAudioID = audioID

            val image = intent.getStringExtra("image") ?: ""
            val title = intent.getStringExtra("title") ?: ""
            val artist = intent.getStringExtra("artist") ?: ""

            Log.d("AudioPlayerManager", "Setting new media item: URL=$url, ID=$audioID, MediaType=$currentMediaType")

            // For radio the given URL is ignored and the fixed station item is used.
            val mediaItem = if (mediaType == "radio") {
                radioItem
            } else {
                createAudioMediaItem(url, audioID ?: "", image, title, artist)
            }

            player.apply {
                setMediaItem(mediaItem)
                prepare()
            }
        }
        // Iniciar ou retomar a reprodução
        player.play()

        // Atualizar tempo atual, se necessário
        if (currentMediaType != "radio") {
            // Restarts the position timer here because direct play calls skip the
            // ForwardingPlayer's own timer start.
            startCurrentTimeUpdates()
        }
    }

    /**
     * Radio is stopped, which leaves the player idle, while other audio is only paused so its
     * position is kept; the playing state is read before that call so broadcasts go out only when
     * something was actually playing.
     */
    private fun stopAndPause() {
        if (::player.isInitialized) player.let { exoPlayer ->
            val isPlaying = exoPlayer.isPlaying
            if (currentMediaType != "radio") {
                exoPlayer.pause()
                stopCurrentTimeUpdates()
            } else {
                exoPlayer.stop()
            }

            if (isPlaying) {
                sendPlayerStateBroadcast(false)
                sendLoadingStatusBroadcast(false)
            }
        }
    }

    /**
     * Removing first keeps a single timer loop; posting twice would send two updates per second.
     */
    private fun startCurrentTimeUpdates() {
        handler.removeCallbacks(currentTimeRunnable)
        handler.post(currentTimeRunnable)
    }

    private fun stopCurrentTimeUpdates() {
        handler.removeCallbacks(currentTimeRunnable)
    }

    /**
     * The values 1.0 and -1.0 mean a 15-second skip, any other value is seconds, for example 2.5
     * seeks 2500 ms ahead; from 10 s, a -1.0 skip goes to -5 s and is clamped to 0.
     */
    private fun seekBy(seekBy: Double) {
        if (::player.isInitialized) player.let { exoPlayer ->
            val position = when (seekBy) {
                -1.0 -> -15000L
                1.0 -> 15000L
                else -> (seekBy * 1000).toLong()
            }
            val newPosition = maxOf(0L, exoPlayer.currentPosition + position)
            exoPlayer.seekTo(newPosition)
        }
    }

    /**
     * Converts seconds to milliseconds, for example 90.5 becomes 90500 ms.
     */
    private fun seekToPosition(positionInSeconds: Double) {
        if (::player.isInitialized) player.let { exoPlayer ->
            val newPosition = (positionInSeconds * 1000).toLong()
            exoPlayer.seekTo(maxOf(0L, newPosition))
        }
    }

    /**
     * Stops the player only when the media type is exactly "audio"; radio and other types are left
     * as they are.
     */
    private fun releaseAndClean() {
        player.let { exoPlayer ->
            if (currentMediaType == "audio") {
                exoPlayer.stop()
            }
        }
    }

    /**
     * Answers a state query with one reply broadcast; positions are whole seconds and a missing
     * audio ID is sent as an empty string.
     */
    private fun handleGetState() {
        val isPlaying = player.playbackState == Player.STATE_READY && player.playWhenReady
        val duration = player.duration / 1000
        val currentTime = player.currentPosition / 1000
        val audioID = currentAudioID ?: ""

        val stateIntent = Intent("pt.observador.mobile.android.PLAYER_STATE_RESPONSE").apply {
            putExtra("audioID", audioID)
            putExtra("isPlaying", isPlaying)
            putExtra("duration", duration)
            putExtra("currentTime", currentTime)
        }
        sendBroadcast(stateIntent)
    }

    /**
     * Every controller gets the same session built in onCreate.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession {
        return mediaSession
    }

    /**
     * The first browse request records a car-entry analytics event, and every request gets the
     * same root item.
     */
    override fun onGetLibraryRoot(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: LibraryParams?
    ): ListenableFuture<LibraryResult<MediaItem>> {
        if (!alreadyLogged) {
            logFirebaseEvent("app_car_enter", mapOf("item_name" to "Estação Exemplo", "operating_system" to "android"))
            alreadyLogged = true
        }
        return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
    }

    /**
     * The parent ID and paging arguments are ignored; the single radio item is always the only
     * child.
     */
    override fun onGetChildren(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(radioItem), params))
    }

    /**
     * The station item is returned for any requested media ID.
     */
    override fun onGetItem(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String
    ): ListenableFuture<LibraryResult<MediaItem>> {
        return Futures.immediateFuture(LibraryResult.ofItem(radioItem, null))
    }

    /**
     * Whatever items a controller asks for, the session gets the radio item, and the shared state
     * is reset to radio with the position timer stopped.
     */
    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        logFirebaseEvent("app_car_play", mapOf("item_name" to "Estação Exemplo", "operating_system" to "android"))
        currentMediaType = "radio"
        currentAudioID = null
        stopCurrentTimeUpdates()
        return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(listOf(radioItem), startIndex, startPositionMs))
    }

    /**
     * Resumption always offers the radio item from index 0 at position 0.
     */
    override fun onPlaybackResumption(mediaSession: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(listOf(radioItem), 0, 0))
    }

    /**
     * Closing the app's task ends playback and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopAndReleasePlayer()
        stopSelf()
    }

    /**
     * The player release also runs here, so it happens whether or not the task was removed first.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopAndReleasePlayer()
        mediaSession.release()
    }

    /**
     * Stops the timer first so the runnable does not read a released player.
     */
    private fun stopAndReleasePlayer() {
        stopCurrentTimeUpdates()
        player.stop()
        player.release()
    }
}
