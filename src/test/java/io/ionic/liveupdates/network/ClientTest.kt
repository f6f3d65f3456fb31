/*
 * Tests each Client call against a local MockWebServer: checking for an update, downloading a
 * snapshot zip, fetching and splitting a manifest, and downloading single files. Before each test,
 * the liveupdates.api property is pointed at the server, and afterwards it is cleared. Each test
 * queues its answers in the exact order its calls consume them. Both success and failure paths are
 * checked, including error bodies, non-JSON bodies, an unreachable server and a file path that
 * escapes its folder.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import java.io.File
import java.nio.file.Files
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs each of the client's jobs against a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ClientTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server with an empty
     * queue.
     */
    private val server = MockWebServer()

    @Before
    fun pointTheApiAtTheServer() {
        // Because the base is the server's /api path, every expected request path starts with
        // /api.
        System.setProperty("liveupdates.api", server.url("/api").toString())
    }

    @After
    fun tearDown() {
        // Cleared so that no later test reaches a server that has been shut down.
        System.clearProperty("liveupdates.api")
        server.shutdown()
    }

    /**
     * This is the error shape that ErrorResponse decodes: the message and type nested under
     * "error".
     */
    private fun errorBody(message: String) = """{"error": {"message": "$message", "type": "NotFound"}}"""

    @Test
    fun checkForUpdateDecodesAnAnswerWithFieldsTheModelLacks() {
        // "build" is not a CheckData field, so this answer decodes only if unknown keys are
        // ignored.
        server.enqueue(
            MockResponse().setBody(
                """{"data": {"available": true, "snapshot": "s2", "url": "http://h/m.json",
                "partial": true, "build": 7}, "meta": {"status": 200}}"""
            )
        )

        val check = Client.checkForUpdate(CheckRequest("app-1", "production", "s1"))
        assertNull(check.error)
        val data = check.success!!.data
        assertTrue(data.available)
        assertEquals("s2", data.snapshot)
        assertEquals("http://h/m.json", data.url)
        assertTrue(data.partial)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/apps/app-1/channels/check-device", request.path)
        // The body uses CheckRequest's field names exactly as declared, in declaration order.
        assertEquals(
            """{"app_id":"app-1","channel_name":"production","snapshot":"s1"}""",
            request.body.readUtf8()
        )
    }

    @Test
    fun checkForUpdateReportsErrors() {
        val request = CheckRequest("app-1", "production", null)
        // Queued in call order: first a JSON error, then a plain-text 502.
        server.enqueue(MockResponse().setResponseCode(404).setBody(errorBody("no such app")))
        server.enqueue(MockResponse().setResponseCode(502).setBody("Bad Gateway"))

        assertEquals("no such app", Client.checkForUpdate(request).error!!.errors.message)
        val notJson = Client.checkForUpdate(request).error!!.errors
        // A body that isn't JSON becomes an Error of type "Server error" whose message carries
        // both the body and the status code.
        assertEquals("Server error", notJson.type)
        assertTrue(notJson.message.contains("Bad Gateway") && notJson.message.contains("502"))
        // With the server down, the request itself fails and comes back as an Error of type
        // "Exception" instead of throwing.
        server.shutdown()
        assertEquals("Exception", Client.checkForUpdate(request).error!!.errors.type)
    }

    @Test
    fun downloadUpdateSavesTheZipInTheAppsFolder() {
        val context = RuntimeEnvironment.getApplication()
        server.enqueue(MockResponse().setBody("zip bytes"))
        // Three answers, taken in call order: the zip, the legacy download and a 403 refusal.
        server.enqueue(MockResponse().setBody("old zip"))
        server.enqueue(MockResponse().setResponseCode(403).setBody(errorBody("expired")))

        val saved = Client.downloadUpdate(context, "app-1", "s2", server.url("/z/s2.zip").toString())
        val expected = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "app-1/s2.zip")
        assertNull(saved.errors)
        assertEquals(expected, saved.file)
        assertArrayEquals("zip bytes".toByteArray(), expected.readBytes())

        // The form without a URL asks the API's snapshot download route instead.
        @Suppress("DEPRECATION")
        val legacy = Client.downloadUpdate(context, "app-1", "s1")
        assertNull(legacy.errors)
        // Discards the first call's request, so the next one taken belongs to the legacy call.
        server.takeRequest()
        assertEquals("/api/apps/app-1/snapshots/s1/download", server.takeRequest().path)

        // A 403 with an error body yields the decoded error and no file.
        val refused = Client.downloadUpdate(context, "app-1", "s3", server.url("/z/s3.zip").toString())
        assertEquals("expired", refused.errors!!.errors.message)
        assertNull(refused.file)
    }

    @Test
    fun getManifestDecodesTheFilesAndSplitsTheUrl() {
        val payload = """[{"href": "index.html", "size": 10}, {"href": "js/app.js"}]"""
        server.enqueue(
            MockResponse().setBody(
                """{"payload": "${Base64.getEncoder().encodeToString(payload.toByteArray())}"}"""
            )
        )
        server.enqueue(MockResponse().setResponseCode(404).setBody(errorBody("no manifest")))
        // The worked case: /x/snap/manifest.json?sig=1 splits into the file name manifest.json, a
        // base URL ending /x/snap, and the query sig=1 without its "?".
        val url = server.url("/x/snap/manifest.json?sig=1").toString()

        val manifest = Client.getManifest("app", "snap", url)
        assertNull(manifest.errors)
        assertEquals(listOf("index.html", "js/app.js"), manifest.payload!!.map { it.href })
        assertEquals("manifest.json", manifest.fileName)
        assertTrue(manifest.baseUrl!!.endsWith("/x/snap"))
        assertEquals("sig=1", manifest.query)

        val missing = Client.getManifest("app", "snap", url)
        assertEquals("no manifest", missing.errors!!.errors.message)
        assertNull(missing.payload)
    }

    @Test
    fun downloadFileWritesInsideTheDestinationOnly() {
        // A fresh temporary folder, so no file from another run can satisfy the checks.
        val destination = Files.createTempDirectory("snap").toFile()
        server.enqueue(MockResponse().setBody("console.log(1)"))
        server.enqueue(MockResponse().setBody("outside"))
        val baseUrl = server.url("/x/snap").toString()

        // The href decides where the file is saved under destination, while the query is appended
        // to the URL, giving /x/snap/js/app.js?sig=1.
        val saved = Client.downloadFile("app", "snap", "js/app.js", "$baseUrl/js/app.js", "sig=1", destination)
        assertNull(saved.errors)
        assertArrayEquals("console.log(1)".toByteArray(), File(destination, "js/app.js").readBytes())
        assertEquals("/x/snap/js/app.js?sig=1", server.takeRequest().path)

        // An href that climbs out with .. must give an error and no file, and nothing may be
        // written beside destination.
        val refused = Client.downloadFile("app", "snap", "../outside.js", "$baseUrl/outside.js", null, destination)
        assertNotNull(refused.errors)
        assertNull(refused.file)
        assertFalse(File(destination.parentFile, "outside.js").exists())
    }
}
