/*
 * Robolectric tests of MainActivity against a real local sync stub, started once per class, or
 * against a per-test in-process HttpServer. Each test launches the activity through launch(),
 * which stores the controller in app and may store a fake server in fake. It then drives the UI
 * through the Screen helpers and polls with waitFor, because loading and playback finish on other
 * threads. close() tears both down after every test.
 */
package com.example.audiosyncapp

import android.widget.Button
import android.widget.Spinner
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * The port comes from binding a socket to port 0 and closing it, and the stub is then
         * started on that number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var stub: Process

        @BeforeClass @JvmStatic fun startServer() { stub = startStub(port) }

        @AfterClass @JvmStatic fun stopServer() { stub.destroy() }
    }

    /**
     * Each test must assign this before it ends, because close() destroys it unconditionally.
     */
    private lateinit var app: ActivityController<MainActivity>
    private var fake: HttpServer? = null

    /**
     * Runs after every test, so a fake server started by that test is stopped along with the
     * activity.
     */
    @After fun close() {
        app.destroy()
        fake?.stop(0)
    }

    /** A server whose /api/sources answers body once released, and 404 for anything else. */
    private fun fakeServer(body: String, released: CountDownLatch = CountDownLatch(0)) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path reaches this handler; it blocks until released counts down, and the
            // default latch of 0 never blocks.
            createContext("/") { exchange ->
                released.await()
                val bytes = body.toByteArray()
                val found = exchange.requestURI.path == "/api/sources"
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
                if (found) exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
            // Kept in fake so close() stops it even if the test fails.
            fake = this
        }

    /** Starts the app against the stub and waits until it lists the sources. */
    private fun loaded(): MainActivity {
        // Stored in app so close() can destroy it.
        app = launch(port)
        assertTrue(waitFor(5_000) { app.get().items().isNotEmpty() })
        return app.get()
    }

    /** Taps Play on the first source of a loaded app and waits until it plays. */
    private fun playing(): MainActivity {
        val activity = loaded()
        activity.tap(R.id.btnPlayPause)
        assertTrue(waitFor(15_000) { activity.text(R.id.statusText) == "Estado: Reproduciendo" })
        return activity
    }

    @Test fun loadsActiveSourcesByName() {
        app = launch(port)
        assertTrue(waitFor(5_000) { app.get().text(R.id.statusText) == "Fuentes cargadas" })
        assertEquals(listOf("Tono 440 Hz", "Tono 880 Hz"), app.get().items())
    }

    @Test fun reportsUnreachableServerAndBadJson() {
        // The socket's port is closed again before launch, so the connection to it is expected to
        // fail.
        app = launch(ServerSocket(0).use { it.localPort })
        assertTrue(waitFor(5_000) { app.get().text(R.id.statusText) == "Error al cargar fuentes" })
        // Destroyed here because app is reassigned below, and close() only destroys the last
        // controller.
        app.destroy()

        val released = CountDownLatch(1)
        app = launch(fakeServer("<html>not json</html>", released).address.port)
        // The fake holds its answer on the latch, so this shows the loading text while the request
        // is still pending.
        assertEquals("Cargando fuentes...", app.get().text(R.id.statusText))
        released.countDown()
        assertTrue(waitFor(5_000) { app.get().text(R.id.statusText) == "Error procesando JSON" })
        assertTrue(app.get().items().isEmpty())
    }

    @Test fun playsPausesAndResumes() {
        val activity = loaded()
        activity.tap(R.id.btnPlayPause)
        val item = activity.player.currentMediaItem!!
        // The test expects the media item to use the stub's first HLS stream, with a 5 s target
        // and 10 s maximum live offset.
        assertEquals("http://127.0.0.1:$port/hls/0/live.m3u8", item.localConfiguration!!.uri.toString())
        assertEquals(5_000, item.liveConfiguration.targetOffsetMs)
        assertEquals(10_000, item.liveConfiguration.maxOffsetMs)
        assertEquals("5.0s", activity.text(R.id.delayLabel))
        assertTrue(waitFor(15_000) { activity.text(R.id.statusText) == "Estado: Reproduciendo" })
        assertEquals("PAUSE", activity.text(R.id.btnPlayPause))

        activity.tap(R.id.btnPlayPause)
        assertEquals("Estado: Pausado", activity.text(R.id.statusText))
        assertEquals("PLAY", activity.text(R.id.btnPlayPause))
        // While paused, the live offset label is expected to read 0.0s.
        assertEquals("0.0s", activity.text(R.id.delayLabel1))
        assertFalse(activity.player.isPlaying)

        activity.tap(R.id.btnPlayPause)
        assertTrue(waitFor(5_000) { activity.player.isPlaying })
        assertEquals("Estado: Reproduciendo", activity.text(R.id.statusText))
    }

    @Test fun showsPlaybackErrorAndPreparesAgain() {
        // The relative playlist path is served by the fake, which answers 404 for anything but
        // /api/sources.
        val server = fakeServer("""{"sources":[{"name":"Rota","playlist_url":"/missing.m3u8","active":true}]}""")
        app = launch(server.address.port)
        val activity = app.get()
        assertTrue(waitFor(5_000) { activity.items() == listOf("Rota") })
        activity.tap(R.id.btnPlayPause)
        assertTrue(waitFor(5_000) { activity.player.playerError != null })
        // The status shows the player error's code name and the button offers a retry.
        assertEquals("Error: ERROR_CODE_IO_BAD_HTTP_STATUS", activity.text(R.id.statusText))
        assertEquals("REINTENTAR", activity.text(R.id.btnPlayPause))

        // Retrying clears the error at once and shows the starting text before any new result
        // arrives.
        activity.tap(R.id.btnPlayPause)
        assertEquals("Iniciando stream...", activity.text(R.id.statusText))
        assertEquals(null, activity.player.playerError)
    }

    @Test fun switchesSourceFromTheSpinner() {
        val activity = playing()
        activity.findViewById<Spinner>(R.id.sourceSpinner).setSelection(1)
        assertTrue(waitFor(2_000) {
            // The second spinner entry, at position 1, should switch the media item to the stub's
            // /hls/1 stream.
            activity.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/hls/1/live.m3u8")
        })
        assertTrue(waitFor(15_000) { activity.text(R.id.statusText) == "Estado: Reproduciendo" })
    }

    @Test fun shiftsTheDelayInSteps() {
        val activity = playing()
        val player = activity.player
        // A window long enough for an offset of 10 s or more.
        assertTrue(waitFor(20_000) { player.contentDuration >= 12_000 })
        val before = player.currentLiveOffset
        activity.tap(R.id.btnMinus)
        // btnMinus is expected to move playback 500 ms further behind live, so the offset grows by
        // about 500 within 100 ms.
        assertEquals(before + 500.0, player.currentLiveOffset.toDouble(), 100.0)
        activity.tap(R.id.btnPlus)
        assertEquals(before.toDouble(), player.currentLiveOffset.toDouble(), 100.0)

        val minus = activity.findViewById<Button>(R.id.btnMinus)
        val plus = activity.findViewById<Button>(R.id.btnPlus)
        assertTrue(minus.isEnabled && plus.isEnabled)
        // Starting near the 5 s target, eleven more 500 ms steps pass the 10 s mark, where
        // btnMinus is expected to turn off and fade to half opacity.
        repeat(11) { activity.tap(R.id.btnMinus) }
        assertTrue(waitFor(5_000) { !minus.isEnabled })
        assertEquals(0.5f, minus.alpha)
        assertEquals(1.0f, plus.alpha)

        // However often it is tapped, btnMinus keeps the offset 500 ms inside the window.
        repeat(40) { activity.tap(R.id.btnMinus) }
        assertEquals(player.contentDuration - 500.0, player.currentLiveOffset.toDouble(), 100.0)
    }

    @Test fun showsLiveOffsetAndDebugPanel() {
        val activity = playing()
        pass(2_000)
        val offset = activity.text(R.id.delayLabel1)
        assertTrue(offset, offset.matches(Regex("\\d+\\.\\ds")))
        // The label shows seconds with one decimal, so 4.96 s of offset reads 4.9s or 5.0s; it
        // must be within 0.2 s of the player's own value.
        assertEquals(activity.player.currentLiveOffset / 1000.0, offset.dropLast(1).toDouble(), 0.2)
        // While playing, the delay label is expected to mirror the live offset label.
        assertEquals(offset, activity.text(R.id.delayLabel))
        assertTrue(activity.text(R.id.tvLiveWindow).matches(Regex("Live Window: \\d+\\.\\ds")))
        assertTrue(activity.text(R.id.tvDefaultPosition).matches(Regex("Posición Default: \\d+\\.\\ds")))
        assertTrue(activity.text(R.id.tvPlaybackPosition).matches(Regex("Posición Playback: \\d+\\.\\ds")))
        assertTrue(activity.text(R.id.tvBufferedPosition).matches(Regex("Posición Buffered: \\d+\\.\\ds")))
        assertTrue(activity.text(R.id.tvSeekableRange).matches(Regex("Rango Seekable: \\[0, \\d+]ms")))
    }
}
