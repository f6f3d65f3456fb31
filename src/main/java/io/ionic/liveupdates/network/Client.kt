/*
 * Sends the update check and all downloads over HTTP, using one shared OkHttpClient and one Json
 * configuration. checkForUpdate posts a serialized check request and decodes a success or error
 * body. downloadUpdate saves a whole snapshot zip. getManifest decodes a manifest and splits its
 * request URL into a base, a file name and a query, which downloadFile takes to fetch single files
 * into a directory it confines them to. Once a request is under way, network failures and bad
 * bodies come back as error fields in the returned response objects rather than as thrown
 * exceptions.
 */
package io.ionic.liveupdates.network

import android.content.Context
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.Logger
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Internal client to interact with Ionic Cloud to check for updates and download
 * snapshots as needed.
 */
internal object Client {

    /**
     * Base URL used when the liveupdates.api system property is not set.
     */
    private const val API_PROD = "https://api.ionicjs.com"
    private const val API_STAGE = "https://api-staging.ionicjs.com"
    /**
     * One client serves every call in this object, so all requests share its connection pool and
     * threads.
     */
    private val client = OkHttpClient()
    /**
     * Fields that a response carries and the model lacks are ignored, so newer answers still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The API's base URL: the system property liveupdates.api, read at each call, else production.
     */
    private fun getApi(): String = System.getProperty("liveupdates.api", API_PROD)

    /**
     * Built on each call from getApi, so changing the system property affects the next check
     * without any restart.
     */
    private fun getEndpointCheck(appId: String): String {
        return "${getApi()}/apps/$appId/channels/check-device"
    }

    /**
     * Resolves a relative file path against a base directory, making sure the result stays
     * inside that directory.
     */
    private fun resolveInside(base: File, path: String): File {
        // Canonical paths resolve "." and ".." segments (and symlinks), so the check below
        // compares where the file would really land.
        val baseCanonical = base.canonicalFile
        val targetCanonical = File(base, path).canonicalFile
        // The separator is appended so a sibling that shares a prefix is rejected. For example,
        // base /data/app and path "../app2/x" give /data/app2/x, which does not start with
        // "/data/app/" and throws. A path that resolves to the base itself, such as ".", passes.
        if (targetCanonical != baseCanonical &&
            !targetCanonical.path.startsWith(baseCanonical.path + File.separator)
        ) {
            // In downloadFile this IOException is caught by the save handler, so an escaping path
            // becomes an error response and nothing is written.
            throw IOException("File $path resolves outside of the destination directory")
        }
        // Returns the uncanonicalized file, the same form downloadFile builds for its success
        // result.
        return File(base, path)
    }

    /**
     * Creates an endpoint for downloading an update. This can change if provided by the API.
     */
    @Deprecated("Download URLs are provided by the API. Should no longer rely on this URL structure.")
    private fun getEndpointDownload(appId: String, snapshotID: String): String {
        // Legacy URL shape, used only by the deprecated downloadUpdate overload.
        return "${getApi()}/apps/$appId/snapshots/$snapshotID/download"
    }

    /**
     * Checks for an update through the check-device endpoint.
     *
     * @param checkRequest The check request to be made to the Ionic Cloud.
     */
    fun checkForUpdate(
        checkRequest: CheckRequest
    ): CheckResponse {
        // Serialized with the shared Json settings and sent as a UTF-8 JSON body.
        val body =
            json.encodeToString(checkRequest)
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        // Built before the try, so a URL that OkHttp cannot parse throws from here instead of
        // becoming an error response.
        val request = Request.Builder().url(getEndpointCheck(checkRequest.app_id)).post(body).build()
        try {
            // use closes the response when the block exits, including through the early returns.
            // The explicit close calls below come before each return.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body
                    // A successful status with no body yields an error response that carries the
                    // status code, not a success.
                    return if (responseBody != null) {
                        val bodyString = responseBody.string()
                        // If the success body does not match SuccessResponse, the decode exception
                        // reaches the outer catch and is reported with type "Exception".
                        val successResponse = json.decodeFromString<SuccessResponse>(bodyString)
                        response.close()
                        CheckResponse(
                            successResponse,
                            null
                        )
                    } else {
                        response.close()
                        CheckResponse(
                            null,
                            ErrorResponse(
                                Error(
                                    null,
                                    "Check request failed with server code ${response.code}",
                                    "Server error",
                                    null,
                                    null
                                ),
                                null
                            )
                        )
                    }

                } else {
                    // On a failed status the body is first read as a structured ErrorResponse. If
                    // that fails, it falls back to a synthetic error that embeds the raw body
                    // text.
                    val responseBody = response.body
                    if (responseBody != null) {
                        val bodyString = responseBody.string()
                        // This inner catch means a non-JSON error page, such as an HTML gateway
                        // error, still produces a message that contains the body and status code.
                        try {
                            val errorResponse = json.decodeFromString<ErrorResponse>(bodyString)
                            Logger.error("Check update request failed for ${checkRequest.app_id}")
                            Logger.error(bodyString)
                            response.close()
                            return CheckResponse(null, errorResponse)
                        } catch (e: Exception) {
                            Logger.error("Check update request failed for ${checkRequest.app_id} for ${bodyString} with request code ${response.code}")
                            response.close()
                            return CheckResponse(
                                null, ErrorResponse(
                                    Error(
                                        null,
                                        "Check request failed for ${bodyString} with request code ${response.code}",
                                        "Server error",
                                        null,
                                        null
                                    ),
                                    null
                                )
                            )
                        }
                    } else {
                        // Failed status with no body: only the status code is reported.
                        Logger.error("Check update request failed for ${checkRequest.app_id} with request code ${response.code}")
                        response.close()
                        return CheckResponse(
                            null, ErrorResponse(
                                errors = Error(
                                    null,
                                    "Check request failed with server code ${response.code}",
                                    "Server error",
                                    null,
                                    null
                                ),
                                null
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Covers connection failures, timeouts and decode failures from the success branch.
            // The exception's toString becomes the message, with type "Exception".
            return CheckResponse(
                null, ErrorResponse(
                    errors = Error(
                        null,
                        e.toString(),
                        "Exception",
                        null,
                        null
                    ),
                    null
                )
            )
        }
    }

    /**
     * Downloads a snapshot zip using the legacy download URL structure. Errors are reported
     * in the returned response.
     */
    @Deprecated(
        message = "Newer download method uses URL provided by the API.",
        replaceWith = ReplaceWith(
            "downloadUpdate(context, appId, snapshotID, downloadURL)"
        ),
        level = DeprecationLevel.WARNING
    )
    /**
     * Delegates to the four-argument overload with the URL built by getEndpointDownload.
     */
    fun downloadUpdate(
        context: Context, appId: String,
        snapshotID: String
    ): DownloadResponse {
        return downloadUpdate(context, appId, snapshotID, getEndpointDownload(appId, snapshotID))
    }

    /**
     * Downloads a snapshot zip from the given URL into the app's live updates directory.
     * Errors are reported in the returned response.
     */
    fun downloadUpdate(
        context: Context,
        appId: String,
        snapshotId: String,
        downloadURL: String
    ): DownloadResponse {
        // The per-app directory is made before the zip is written, as on a fresh install it is
        // missing.
        val directory = File(LiveUpdateManager.getLiveUpdatesDirectory(context), appId)
        // downloadURL is used exactly as given. Unlike downloadFile, no query is appended.
        val request = Request.Builder().url(downloadURL).build()

        try {
            // A successful download falls out of this block and reaches the final return. Every
            // failure path returns from inside it.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        // The body is streamed from the response, but readBytes below loads the
                        // whole zip into memory before writing it.
                        val input: InputStream? = response.body?.byteStream()
                        if (input != null) {
                            directory.mkdirs()
                            // The zip is named after the snapshot id. FileOutputStream truncates
                            // any earlier file of that name.
                            val out = FileOutputStream(File(directory, "$snapshotId.zip"))
                            // use closes the file also when reading or writing fails.
                            out.use { out.write(input.readBytes()) }
                            input.close()
                            Logger.debug("Snapshot $snapshotId.zip downloaded for app $appId")
                        }
                    } catch (e: IOException) {
                        // Only I/O failures while reading the body or writing the file land here.
                        // Other exceptions go to the outer catch.
                        val errorMessage =
                            "Saving download failed for app $appId snapshot $snapshotId"
                        Logger.error(errorMessage)
                        Logger.error(e.stackTraceToString())
                        response.close()
                        return DownloadResponse(
                            errors = ErrorResponse(
                                errors = Error(
                                    null,
                                    e.toString(),
                                    "Exception",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null
                        )
                    }
                    response.close()
                } else {
                    // Unlike checkForUpdate, there is no fallback if the error body is not a valid
                    // ErrorResponse. The decode exception goes to the outer catch and is reported
                    // with type "Exception".
                    val responseBody = response.body
                    if (responseBody != null) {
                        val bodyString = responseBody.string()

                        val errorResponse = json.decodeFromString<ErrorResponse>(bodyString)

                        Logger.error("Download update request failed for app $appId snapshot $snapshotId")
                        Logger.error(bodyString)

                        response.close()
                        return DownloadResponse(errorResponse, null)
                    } else {
                        response.close()
                        return DownloadResponse(
                            ErrorResponse(
                                errors = Error(
                                    null,
                                    "Download response not successful but no error body provided.",
                                    "Server Error",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Reports connection failures, timeouts and undecodable error bodies, with the
            // exception's toString as the message.
            return DownloadResponse(
                ErrorResponse(
                    errors = Error(
                        null,
                        e.toString(),
                        "Exception",
                        null,
                        null
                    ),
                    null
                ), null
            )
        }
        // Points at the same directory and name the zip was written to above.
        return DownloadResponse(null, File(directory, "$snapshotId.zip"))
    }

    /**
     * Downloads the lightweight manifest file.
     */
    fun getManifest(
        appId: String,
        snapshotId: String,
        downloadURL: String
    ): ManifestResponse {
        // The manifest is fetched from downloadURL exactly as given.
        val request = Request.Builder().url(downloadURL).build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        if (response.body != null) {
                            // The body can be read only once, so it is read into a string before
                            // decoding.
                            val bodyString = response.body!!.string()
                            // A body that is not a valid Manifest throws a serialization
                            // exception, which is not an IOException. It therefore skips the catch
                            // below and is reported by the outer catch.
                            val manifest = json.decodeFromString<Manifest>(bodyString)
                            // This is the encoded query without the leading "?", or null when the
                            // URL has none. That is the form downloadFile takes, since it adds the
                            // "?" itself. It comes from response.request, so after a redirect it
                            // reflects the final URL.
                            val query = response.request.url.query
                            val baseUrl =
                                response.request.url.toUrl().toString().substringBefore("?")
                                    .substringBeforeLast("/")
                            val fileName = response.request.url.toUrl().toString()
                                .substringBefore("?").substringAfterLast("/")

                            response.close()
                            return ManifestResponse(
                                null,
                                manifest.decodedPayload,
                                fileName,
                                baseUrl,
                                query
                            )
                        } else {
                            // A successful status with no body returns neither errors nor a
                            // payload, so callers must handle a response where every field is
                            // null.
                            return ManifestResponse(
                                null, null,
                                null, null, null
                            )
                        }

                    } catch (e: IOException) {
                        // The message says "Saving", but this path only reads the response body
                        // into memory.
                        val errorMessage = "Saving manifest failed for app $appId snapshot $snapshotId"
                        Logger.error(errorMessage)
                        Logger.error(e.stackTraceToString())
                        response.close()
                        return ManifestResponse(
                            errors = ErrorResponse(
                                errors = Error(
                                    null,
                                    e.toString(),
                                    "Exception",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null,
                            null,
                            null,
                            null
                        )
                    }
                } else {
                    // A failed status with a body is decoded as an ErrorResponse. If that decode
                    // fails, the outer catch reports it.
                    val responseBody = response.body
                    if (responseBody != null) {
                        val bodyString = responseBody.string()

                        val errorResponse = json.decodeFromString<ErrorResponse>(bodyString)

                        Logger.error("Manifest download request failed for app $appId snapshot $snapshotId")
                        Logger.error(bodyString)

                        response.close()
                        return ManifestResponse(errorResponse, null, null, null, null)
                    } else {
                        response.close()
                        return ManifestResponse(
                            ErrorResponse(
                                errors = Error(
                                    null,
                                    "Manifest response not successful but no error body provided.",
                                    "Server Error",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null,
                            null,
                            null,
                            null
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Reports connection failures, timeouts and manifest or error bodies that could not be
            // decoded.
            return ManifestResponse(
                ErrorResponse(
                    errors = Error(
                        null,
                        e.toString(),
                        "Exception",
                        null,
                        null
                    ),
                    null
                ), null, null, null, null
            )
        }
    }

    /**
     * Downloads a single file.
     */
    fun downloadFile(
        appId: String,
        snapshotId: String,
        path: String,
        downloadURL: String,
        query: String?,
        destination: File
    ): DownloadResponse {
        // The "?" is added here, so query must come without one. For example, query "v=2" makes
        // "<downloadURL>?v=2", while a null or empty query leaves the URL unchanged.
        val parameters = if (!query.isNullOrEmpty()) {
            "?$query"
        } else ""
        // downloadURL is joined with the query as plain text, so if it already held a query the
        // result would have two "?" separators.
        val request = Request.Builder().url("$downloadURL${parameters}").build()
        Logger.debug("File $path download starting for app $appId")
        try {
            // As in downloadUpdate, success falls through to the final return, and every error
            // path returns from inside this block.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        val input: InputStream? = response.body?.byteStream()
                        if (input != null) {
                            // The path is confined to destination before anything is deleted or
                            // created. An escaping path throws IOException, which the catch below
                            // turns into an error response.
                            val fileToWrite = resolveInside(destination, path)
                            // An existing file is deleted before the new copy is written.
                            // Otherwise its parent directories are created, since nested paths
                            // such as "css/app.css" may point into folders that do not exist yet.
                            if (fileToWrite.exists()) {
                                fileToWrite.delete()
                            } else {
                                if (fileToWrite.parent != null) {
                                    File(fileToWrite.parent!!).mkdirs()
                                }
                            }
                            val out = FileOutputStream(fileToWrite)
                            // The body is read fully into memory and then written; use closes the
                            // file even if writing fails.
                            out.use { out.write(input.readBytes()) }
                            input.close()
                            Logger.debug("File $path downloaded for app $appId")
                        }
                    } catch (e: IOException) {
                        // Reached for read or write failures and for paths rejected by
                        // resolveInside.
                        val errorMessage =
                            "Saving file $path failed for app $appId snapshot $snapshotId"
                        Logger.error(errorMessage)
                        Logger.error(e.stackTraceToString())
                        response.close()
                        return DownloadResponse(
                            errors = ErrorResponse(
                                errors = Error(
                                    null,
                                    e.toString(),
                                    "Exception",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null
                        )
                    }
                    response.close()
                } else {
                    // As in the other downloads, an error body that is not a valid ErrorResponse
                    // is reported by the outer catch.
                    val responseBody = response.body
                    if (responseBody != null) {
                        val bodyString = responseBody.string()

                        val errorResponse = json.decodeFromString<ErrorResponse>(bodyString)

                        Logger.error("Download file $path request failed for app $appId snapshot $snapshotId")
                        Logger.error(bodyString)

                        response.close()
                        return DownloadResponse(errorResponse, null)
                    } else {
                        response.close()
                        return DownloadResponse(
                            ErrorResponse(
                                errors = Error(
                                    null,
                                    "Download response not successful but no error body provided.",
                                    "Server Error",
                                    null,
                                    null
                                ),
                                null
                            ),
                            null
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Reports connection failures, timeouts and undecodable error bodies with type
            // "Exception".
            return DownloadResponse(
                ErrorResponse(
                    errors = Error(
                        null,
                        e.toString(),
                        "Exception",
                        null,
                        null
                    ),
                    null
                ), null
            )
        }
        // Uses the same base-plus-path form that resolveInside returned for the write above.
        return DownloadResponse(null, File(destination, path))
    }
}
