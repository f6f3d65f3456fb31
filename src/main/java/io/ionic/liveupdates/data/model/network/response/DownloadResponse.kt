package io.ionic.liveupdates.data.model.network.response

import java.io.File

/**
 * The result of a download: the saved file, or the error.
 */
data class DownloadResponse(
    val errors: ErrorResponse?,
    val file: File?
)
