/*
 * Drives MainActivity by hand under Robolectric, with the test clock advanced through waitFor and
 * pass. It waits for the source list to leave its loading text. It then applies each tap from the
 * taps property in order and prints the status, the spinner items, the button and delay labels,
 * and the debug lines.
 */
package com.example.audiosyncapp

import android.widget.Spinner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Host example, run by the README's start command and not by the plain test command: starts
 * MainActivity against the server that -Daudiosync.server.ip and -Daudiosync.server.port name,
 * makes the taps listed in -Dtaps and prints the screen after the start and after each tap.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The result is not checked, so after 5 s the run goes on and prints whatever status is
        // shown.
        waitFor(5_000) { activity.text(R.id.statusText) != "Cargando fuentes..." }
        show(activity, "start")
        // Taps are comma-separated and blanks are dropped, so an unset or empty property gives
        // only the start snapshot.
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            when {
                // Play and pause are one toggle button, so both names tap it whatever state it is
                // in.
                tap == "play" || tap == "pause" -> activity.tap(R.id.btnPlayPause)
                tap == "minus" -> activity.tap(R.id.btnMinus)
                tap == "plus" -> activity.tap(R.id.btnPlus)
                tap == "wait" -> pass(1_000)
                // Source numbers count from 1: "source2" selects spinner position 1.
                tap.startsWith("source") ->
                    activity.findViewById<Spinner>(R.id.sourceSpinner).setSelection(tap.removePrefix("source").toInt() - 1)
                else -> error("unknown tap: $tap")
            }
            show(activity, tap)
        }
    }

    private fun show(activity: MainActivity, after: String) {
        println("--- after $after")
        println("status: ${activity.text(R.id.statusText)}   sources: ${activity.items()}")
        println("[${activity.text(R.id.btnPlayPause)}]   delay: ${activity.text(R.id.delayLabel)}   live offset: ${activity.text(R.id.delayLabel1)}")
        listOf(R.id.tvLiveWindow, R.id.tvDefaultPosition, R.id.tvPlaybackPosition, R.id.tvBufferedPosition, R.id.tvSeekableRange)
            .forEach { println("  " + activity.text(it)) }
    }
}
