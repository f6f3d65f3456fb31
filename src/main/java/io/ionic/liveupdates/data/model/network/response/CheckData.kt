package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * Whether an update is available and where to get it.
 *
 * @param available True when a newer snapshot is available.
 * @param snapshot The available snapshot's id.
 * @param url The snapshot's manifest when partial, else its zip.
 * @param partial True when the snapshot is to be downloaded file by file.
 */
@Serializable
data class CheckData(
    val available: Boolean,
    val snapshot: String? = null,
    val url: String? = null,
    val partial: Boolean = false
)
