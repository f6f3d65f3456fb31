/*
 * Holds a snapshot's manifest as Base64 text of a JSON file list, decoded afresh on every read of
 * decodedPayload.
 */
package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Ignores unknown keys, so extra per-file fields such as a size don't fail decoding.
 */
private val manifestJson = Json { ignoreUnknownKeys = true }

/**
 * A snapshot's manifest.
 *
 * @param payload The Base64 of a JSON list of the snapshot's files.
 */
@Serializable
data class Manifest(val payload: String) {

    /**
     * The files that the payload lists.
     */
    val decodedPayload: List<ManifestFile>
        get() = manifestJson.decodeFromString(String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8))
}
