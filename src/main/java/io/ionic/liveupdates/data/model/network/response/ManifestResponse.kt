package io.ionic.liveupdates.data.model.network.response

import io.ionic.liveupdates.data.model.ManifestFile

/**
 * The result of getting a manifest: its files, its file name, the URL its files are relative to
 * and the query to add to their URLs; or the error.
 */
data class ManifestResponse(
    val errors: ErrorResponse?,
    val payload: List<ManifestFile>?,
    val fileName: String?,
    val baseUrl: String?,
    val query: String?
)
