package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An error answer: the error, sent as "error", and its metadata.
 */
@Serializable
data class ErrorResponse(
    @SerialName("error") val errors: Error,
    val meta: JsonObject? = null
)
