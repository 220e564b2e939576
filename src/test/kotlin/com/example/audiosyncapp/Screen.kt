/*
 * Test helpers shared by MainActivityTest and AppHost. They point MainActivity at a local server
 * through system properties, advance real time and the paused Robolectric main looper together,
 * poll for conditions, read views, and start the Python stub.
 */
package com.example.audiosyncapp

import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android would, against the sync server at 127.0.0.1:port. */
fun launch(port: Int): ActivityController<MainActivity> {
    // Set before setup() so the activity reads this address when it starts.
    System.setProperty("audiosync.server.ip", "127.0.0.1")
    System.setProperty("audiosync.server.port", port.toString())
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Lets ms of real time pass, with the paused main looper's clock kept in step. */
fun pass(ms: Long) {
    // Works in 20 ms steps, so pass(1_000) makes 50 steps, and anything under 20 ms does nothing.
    repeat((ms / 20).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Lets time pass until done() holds, for at most ms. */
fun waitFor(ms: Long, done: () -> Boolean): Boolean {
    var left = ms
    // Checks before each 100 ms step, so waitFor(5_000) takes at most 50 steps.
    while (!done() && left > 0) {
        pass(100)
        left -= 100
    }
    // Checked once more so a condition that became true during the last step still counts.
    return done()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.tap(id: Int) = findViewById<Button>(id).performClick()

fun MainActivity.items(): List<String> = findViewById<Spinner>(R.id.sourceSpinner).adapter
    .let { adapter -> if (adapter == null) emptyList() else List(adapter.count) { adapter.getItem(it).toString() } }

/**
 * Reads MainActivity's private player field by reflection.
 */
val MainActivity.player
    get() = MainActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer

/** Starts stubs/sync_server.py on port and waits until its first stream has a playlist. */
fun startStub(port: Int): Process {
    val stub = ProcessBuilder("python3", "stubs/sync_server.py", port.toString()).inheritIO().start()
    // Allows up to 100 tries 200 ms apart, about 20 s, and ignores connection errors while the
    // stub is still starting.
    repeat(100) {
        try {
            val playlist = URL("http://127.0.0.1:$port/hls/0/live.m3u8").openConnection() as HttpURLConnection
            if (playlist.responseCode == 200) return stub
        } catch (e: java.io.IOException) {
        }
        Thread.sleep(200)
    }
    // The process is killed before failing so it does not keep holding the port.
    stub.destroy()
    error("stub server did not start")
}
