package io.ionic.liveupdates.data.model.network.response

/**
 * The result of a check for an update: the answer, or the error.
 */
data class CheckResponse(
    val success: SuccessResponse?,
    val error: ErrorResponse?
)
