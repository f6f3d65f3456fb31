package io.ionic.liveupdates.network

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs each of the client's jobs against a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ClientTest {

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun errorBody(message: String) = """{"error": {"message": "$message", "type": "NotFound"}}"""

    @Test
    fun getManifestDecodesTheFilesAndSplitsTheUrl() {
        val payload = """[{"href": "index.html", "size": 10}, {"href": "js/app.js"}]"""
        server.enqueue(
            MockResponse().setBody(
                """{"payload": "${Base64.getEncoder().encodeToString(payload.toByteArray())}"}"""
            )
        )
        server.enqueue(MockResponse().setResponseCode(404).setBody(errorBody("no manifest")))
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
        val destination = Files.createTempDirectory("snap").toFile()
        server.enqueue(MockResponse().setBody("console.log(1)"))
        server.enqueue(MockResponse().setBody("outside"))
        val baseUrl = server.url("/x/snap").toString()

        val saved = Client.downloadFile("app", "snap", "js/app.js", "$baseUrl/js/app.js", "sig=1", destination)
        assertNull(saved.errors)
        assertArrayEquals("console.log(1)".toByteArray(), File(destination, "js/app.js").readBytes())
        assertEquals("/x/snap/js/app.js?sig=1", server.takeRequest().path)

        val refused = Client.downloadFile("app", "snap", "../outside.js", "$baseUrl/outside.js", null, destination)
        assertNotNull(refused.errors)
        assertNull(refused.file)
        assertFalse(File(destination.parentFile, "outside.js").exists())
    }
}
