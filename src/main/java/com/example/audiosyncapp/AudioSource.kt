/*
 * A spinner entry whose shown label is its name, paired with its stream URL.
 */
package com.example.audiosyncapp

/** A source in the spinner, which shows toString(): its name. */
data class AudioSource(val name: String, val url: String) {
    override fun toString() = name
}
