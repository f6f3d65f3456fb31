package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * An error reported by the server, or by the client for a failed request.
 */
@Serializable
data class Error(
    val link: String? = null,
    val message: String,
    val type: String,
    val details: String? = null,
    val event_id: String? = null
)
