/*
 * A stand-in for the live update service, which can't be had here: a MockWebServer whose
 * Dispatcher serves the snapshots of a folder tree <root>/<app>/<channel>/<snapshot>/<files>.
 * The root is the system property stubs.root, by default stubs/snapshots. A channel's latest
 * snapshot is its last folder by name. It is compiled with the tests and serves the README's
 * example.
 */
package stubs

import io.ionic.liveupdates.data.model.ManifestFile
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Answers check-device requests, and serves each snapshot as a zip, as a manifest and file by file.
 */
class UpdateServiceStub(
    private val root: File = File(System.getProperty("stubs.root", "stubs/snapshots"))
) : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }

    /**
     * Starts the server and returns its base URL, to be used as the API's.
     */
    fun start(): String {
        server.start()
        return server.url("/").toString().trimEnd('/')
    }

    /**
     * Stops the server.
     */
    fun stop() {
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        return when {
            request.method == "POST" && path.size == 4 && path[0] == "apps" &&
                path[2] == "channels" && path[3] == "check-device" -> check(path[1], request)
            request.method == "GET" && path.size >= 5 && path[0] == "apps" && path[2] == "snapshots" ->
                snapshot(path[1], path[3], path.drop(4).joinToString("/"))
            else -> notFound("No route for ${request.method} ${request.path}")
        }
    }

    /**
     * Tells whether the channel's latest snapshot is newer than the one that the device runs.
     */
    private fun check(app: String, request: RecordedRequest): MockResponse {
        val check = Json.decodeFromString<CheckRequest>(request.body.readUtf8())
        val latest = File(root, "$app/${check.channel_name}").listFiles(File::isDirectory)
            ?.maxByOrNull { it.name }
            ?: return notFound("No channel ${check.channel_name} for app $app")
        val available = check.snapshot != latest.name
        val partial = check.snapshot != null
        val data = buildJsonObject {
            put("available", available)
            if (available) {
                put("snapshot", latest.name)
                put("partial", partial)
                val file = if (partial) "manifest.json" else "download"
                put("url", server.url("/apps/$app/snapshots/${latest.name}/$file").toString())
            }
        }
        return json(JsonObject(mapOf("data" to data)))
    }

    /**
     * Serves a snapshot's zip, its manifest, or one of its files.
     */
    private fun snapshot(app: String, snapshot: String, file: String): MockResponse {
        val folder = File(root, app).listFiles()?.map { File(it, snapshot) }?.firstOrNull { it.isDirectory }
            ?: return notFound("No snapshot $snapshot for app $app")
        val files = folder.walk().filter { it.isFile }.map { it.relativeTo(folder).invariantSeparatorsPath }
            .sorted().toList()
        return when (file) {
            "download" -> {
                val zip = ByteArrayOutputStream()
                ZipOutputStream(zip).use { out ->
                    files.forEach {
                        out.putNextEntry(ZipEntry(it))
                        out.write(File(folder, it).readBytes())
                        out.closeEntry()
                    }
                }
                MockResponse().setBody(Buffer().write(zip.toByteArray()))
            }
            "manifest.json" -> {
                val list = Json.encodeToString(files.map { ManifestFile(it) })
                json(buildJsonObject { put("payload", Base64.getEncoder().encodeToString(list.toByteArray())) })
            }
            in files -> MockResponse().setBody(Buffer().write(File(folder, file).readBytes()))
            else -> notFound("No file $file in snapshot $snapshot")
        }
    }

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun notFound(message: String) = json(
        buildJsonObject {
            putJsonObject("error") {
                put("message", message)
                put("type", "NotFound")
            }
        }
    ).setResponseCode(404)
}
