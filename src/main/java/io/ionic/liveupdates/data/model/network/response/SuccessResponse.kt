package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A successful answer to a check-device request.
 */
@Serializable
data class SuccessResponse(
    val data: CheckData,
    val meta: JsonObject? = null
)
