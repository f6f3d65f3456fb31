package io.ionic.liveupdates.data.model.network.request

import kotlinx.serialization.Serializable

/**
 * The body of a check-device request.
 *
 * @param app_id The app to check.
 * @param channel_name The channel the app follows.
 * @param snapshot The snapshot the device runs now, or null when it runs none.
 */
@Serializable
data class CheckRequest(
    val app_id: String,
    val channel_name: String,
    val snapshot: String?
)
