package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * One file of a snapshot.
 *
 * @param href The file's path inside the snapshot.
 */
@Serializable
data class ManifestFile(val href: String)
