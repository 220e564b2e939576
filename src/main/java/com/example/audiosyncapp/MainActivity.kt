package com.example.audiosyncapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    private val SERVER_IP = System.getProperty("audiosync.server.ip", "203.0.113.10")
    private val SERVER_PORT = Integer.getInteger("audiosync.server.port", 80)

    // Configuración de Delay (ms)
    private val DEFAULT_DELAY_MS = 5_000L       // Offset inicial deseado
    private val MAX_DELAY_MS = 10_000L          // Para poder usar el botón +
    private val STEP_MS = 500L                  // Paso de incremento

    private var currentDelayMs = DEFAULT_DELAY_MS
    private var selectedSourceUrl = ""

    // Vistas
    private lateinit var statusText: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnMinus: Button
    private lateinit var btnPlus: Button
    private lateinit var delayLabel: TextView
    private lateinit var liveOffsetLabel: TextView
    private lateinit var sourceSpinner: Spinner

    // Para las menciones del timeline
    private lateinit var tvLiveWindow: TextView
    private lateinit var tvDefaultPosition: TextView
    private lateinit var tvPlaybackPosition: TextView
    private lateinit var tvBufferedPosition: TextView
    private lateinit var tvSeekableRange: TextView

    private val httpClient = OkHttpClient()
    private val gson = Gson()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 1000 ms for as long as it stays queued; it only stops via
     * removeCallbacks on pause or in onDestroy. The body does work only while playing a live item.
     */
    private val updateLiveOffsetRunnable = object : Runnable {
        override fun run() {
            if (player.isPlaying && player.isCurrentMediaItemLive) {
                val liveOffset = player.currentLiveOffset
                if (liveOffset != C.TIME_UNSET) {
                    // Actualizar el label con el valor en segundos
                    liveOffsetLabel.text = "%.1fs".format(liveOffset / 1000.0)
                    // Sincronizar lógica interna
                    currentDelayMs = liveOffset
                    updateSyncUI()
                } else {
                    liveOffsetLabel.text = "..."
                }
                updateDebugInfo() // Actualizar la información de depuración
            }
            // Runs on the main looper, so touching views and the player here needs no thread
            // switch.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Inicializar Vistas
        statusText = findViewById(R.id.statusText)
        btnPlay = findViewById(R.id.btnPlayPause)
        sourceSpinner = findViewById(R.id.sourceSpinner)
        btnMinus = findViewById(R.id.btnMinus)
        btnPlus = findViewById(R.id.btnPlus)
        delayLabel = findViewById(R.id.delayLabel)
        liveOffsetLabel = findViewById(R.id.delayLabel1)

        tvLiveWindow = findViewById(R.id.tvLiveWindow)
        tvDefaultPosition = findViewById(R.id.tvDefaultPosition)
        tvPlaybackPosition = findViewById(R.id.tvPlaybackPosition)
        tvBufferedPosition = findViewById(R.id.tvBufferedPosition)
        tvSeekableRange = findViewById(R.id.tvSeekableRange)

        // Inicializar Player
        player = ExoPlayer.Builder(this).build()

        // 1. Obtener fuentes desde el servidor
        fetchSources()

        // 2. Configurar Listener del Player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                updateStatus()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updateStatus()

                // Actualizar botón y activar/desactivar el timer según el estado
                btnPlay.text = if (isPlaying) "PAUSE" else "PLAY"

                if (isPlaying) {
                    // Si el audio está andando, arrancamos el lector de delay
                    handler.post(updateLiveOffsetRunnable)
                } else {
                    // Si se pausa, para el contador
                    handler.removeCallbacks(updateLiveOffsetRunnable)
                    // Only the live label resets; currentDelayMs keeps its last measured value.
                    liveOffsetLabel.text = "0.0s"
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Actualiza la interfaz de usuario con el error, once the state and isPlaying
                // callbacks of the same change have run, so that they don't overwrite it.
                handler.post {
                    statusText.text = "Error: ${error.errorCodeName}"
                    btnPlay.text = "REINTENTAR"
                }
            }

        })

        // 3. Selector de Fuentes
        sourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = sourceSpinner.selectedItem as AudioSource
                // Si la URL cambia realmente, limpiamos el player
                if (selectedSourceUrl.isNotEmpty() && selectedSourceUrl != selected.url) {
                    prepareNewSource(selected.url)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 4. Botón Play / Pause / Rebuffer
        btnPlay.setOnClickListener {
            val selected = sourceSpinner.selectedItem as? AudioSource
            if (selected == null) return@setOnClickListener

            val currentState = player.playbackState
            val isSameUrl = selectedSourceUrl == selected.url

            // CASO A: Hay que SINCRONIZAR (Primera carga O la URL cambió)
            if (currentState == Player.STATE_IDLE || !isSameUrl) {
                prepareNewSource(selected.url)
            }
            // CASO B: Todo está listo (STATE_READY o BUFFERING), togglear Play/Pause
            else {
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
            }
        }

        // 5. Botón Menos (-500ms): Añade 500ms al delay actual
        btnMinus.setOnClickListener {
            if (player.isCurrentMediaItemLive) {
                // Obtenemos el offset actual
                val currentOffset = player.currentLiveOffset

                val timeline = player.currentTimeline
                if (!timeline.isEmpty) {
                    val window = Timeline.Window()
                    timeline.getWindow(player.currentMediaItemIndex, window)

                    // Límite: el nuevo delay no supera la duración de la ventana menos 500ms
                    val maxOffset = window.durationMs.coerceAtLeast(0)
                    // The offset grows by 500 ms but stays 500 ms inside the window. For example,
                    // an offset of 5000 in an 8000 ms window gives 5500, while in a 5000 ms window
                    // the cap is 4500.
                    val newDelay = (currentOffset + STEP_MS).coerceAtMost(maxOffset - STEP_MS)

                    // Calculamos la posición absoluta ancla
                    val anchoredPosition = player.currentPosition + currentOffset

                    // Restamos el nuevo offset para obtener la posición necesaria
                    val positionBasedOnNewDelay = anchoredPosition - newDelay

                    // Aseguramos el rango válido de la ventana (entre 0 y la duración real)
                    val safeTargetPosition = positionBasedOnNewDelay.coerceIn(
                        0, window.durationMs
                    )

                    player.seekTo(safeTargetPosition)
                }
            }
        }

        // 6. Botón Más (+500ms): Resta 500ms al delay actual con límite mínimo
        btnPlus.setOnClickListener {
            if (player.isCurrentMediaItemLive) {
                val currentOffset = player.currentLiveOffset
                val timeline = player.currentTimeline

                if (!timeline.isEmpty) {
                    val window = Timeline.Window()
                    timeline.getWindow(player.currentMediaItemIndex, window)

                    // LÍMITE: el nuevo offset no baja de 300ms
                    val minOffsetLimit = 300L
                    // For example, an offset of 600 gives 100, which is raised to 300. The button
                    // itself is disabled at 500 ms or less in updateSyncUI.
                    val newDelay = (currentOffset - STEP_MS).coerceAtLeast(minOffsetLimit)

                    // ANCLA: Posición actual + offset actual
                    val anchoredPosition = player.currentPosition + currentOffset

                    // Calculamos el nuevo target y lo bloqueamos dentro de la ventana
                    val targetPos = (anchoredPosition - newDelay)
                        .coerceIn(0, window.durationMs)

                    player.seekTo(targetPos)
                }
            }
        }
    }


    // --- Lógica de Datos ---

    private fun fetchSources() {
        statusText.text = "Cargando fuentes..."
        val url = "http://$SERVER_IP:$SERVER_PORT/api/sources"
        val request = Request.Builder().url(url).build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    statusText.text = "Error al cargar fuentes"
                    Log.e("AudioSync", "Fetch error", e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body returns without touching the UI, so the status stays at "Cargando
                // fuentes...".
                val bodyString = response.body?.string() ?: return
                try {
                    // This runs on an OkHttp worker thread, so every view update below goes
                    // through runOnUiThread.
                    val responseData = gson.fromJson(bodyString, SourceResponse::class.java)
                    val list = responseData.sources
                        .filter { it.active }
                        .map { AudioSource(it.name, "http://$SERVER_IP:$SERVER_PORT${it.playlist_url}") }

                    runOnUiThread {
                        updateSpinner(list)
                        statusText.text = "Fuentes cargadas"
                    }
                } catch (e: Exception) {
                    runOnUiThread { statusText.text = "Error procesando JSON" }
                }
            }
        })
    }

    private fun updateSpinner(sources: List<AudioSource>) {
        // The spinner shows each item's toString(). Selection handlers cast items back to
        // AudioSource.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sources)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sourceSpinner.adapter = adapter
    }

    // --- Lógica de Sincronía ---

    private fun updateSyncUI() {
        // Formatear tiempo: 5.0s, 5.5s, etc.
        delayLabel.text = "%.1fs".format(currentDelayMs / 1000.0)

        // Restricciones de botones
        btnMinus.isEnabled = currentDelayMs < MAX_DELAY_MS
        btnPlus.isEnabled = currentDelayMs > STEP_MS

        btnMinus.alpha = if (btnMinus.isEnabled) 1.0f else 0.5f
        btnPlus.alpha = if (btnPlus.isEnabled) 1.0f else 0.5f
    }

    private fun prepareNewSource(url: String) {
        // Stored before preparing, so later spinner and Play comparisons see the new URL as
        // current.
        selectedSourceUrl = url
        // Reset to the same 5000 ms used as the target offset below, so the label matches what the
        // player aims for.
        currentDelayMs = DEFAULT_DELAY_MS
        updateSyncUI()

        // Stopping and clearing first ensures the new item replaces the old one, instead of
        // playback of the old stream continuing.
        player.stop()
        player.clearMediaItems()

        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(DEFAULT_DELAY_MS) // Delay Inicial
                    .setMaxOffsetMs(MAX_DELAY_MS)        // Tope Máximo (10s)
                    .setMinOffsetMs(0)                   // Mínimo absoluto
                    .build()
            )
            .build()

        player.setMediaItem(mediaItem)
        player.prepare()
        // Playback starts on its own once buffering is ready. onIsPlayingChanged then starts the
        // offset poller.
        player.playWhenReady = true
        statusText.text = "Iniciando stream..."
    }

    private fun updateStatus() {
        statusText.text = when (player.playbackState) {
            Player.STATE_READY -> if (player.isPlaying) "Estado: Reproduciendo" else "Estado: Pausado"
            Player.STATE_BUFFERING -> "Estado: Cargando..."
            Player.STATE_IDLE -> "Estado: Detenido"
            else -> "Estado: Desconocido"
        }
    }

    private fun updateDebugInfo() {
        // Window data is unavailable until the timeline has been loaded.
        if (player.currentTimeline.isEmpty) return

        val window = Timeline.Window()
        player.currentTimeline.getWindow(player.currentMediaItemIndex, window)

        // 1. Live Window (Duración de la ventana)
        tvLiveWindow.text = "Live Window: %.1fs".format(window.durationUs / 1_000_000.0)

        // 2. Default Position
        tvDefaultPosition.text = "Posición Default: %.1fs".format(window.defaultPositionMs / 1000.0)

        // 3. Playback Position (El "ancla" actual)
        tvPlaybackPosition.text = "Posición Playback: %.1fs".format(player.currentPosition / 1000.0)

        // 4. Buffered Position (Hasta donde se ha descargado)
        tvBufferedPosition.text = "Posición Buffered: %.1fs".format(player.bufferedPosition / 1000.0)

        // 5. Seekable Range (Rango donde el usuario puede mover la barra)
        val seekInfo = if (window.isSeekable) {
            "[0, ${window.durationMs}]ms"
        } else {
            "No seekable"
        }
        tvSeekableRange.text = "Rango Seekable: $seekInfo"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Limpieza de memoria para evitar fugas
        handler.removeCallbacksAndMessages(null)
        player.release()
    }
}
