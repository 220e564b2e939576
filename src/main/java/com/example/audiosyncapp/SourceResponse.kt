/*
 * Gson model of the source list: each item gives a name, a playlist URL and an active flag.
 */
package com.example.audiosyncapp

/** The JSON of the sync server's GET /api/sources, as Gson reads it. */
data class SourceResponse(val sources: List<SourceItem>)

data class SourceItem(val name: String, val playlist_url: String, val active: Boolean)
