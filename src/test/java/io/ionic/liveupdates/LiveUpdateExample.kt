/*
 * Runs one live update end to end from the test runner. It starts UpdateServiceStub, points the
 * client's API property at it, then checks for an update and downloads it. The app, channel and
 * current snapshot come from system properties. A full update arrives as one zip; a partial one
 * arrives as a manifest whose files are fetched one by one into the app's snapshot folder.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.network.Client
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UpdateServiceStub

/**
 * The README's example, the host's part of a live update against the update service's stand-in:
 * mvn -B test -Dtest=LiveUpdateExample -Dapp=app-1 -Dchannel=production -Dsnapshot=snapshot-1
 * (the snapshot that the device runs now, left out when it runs none).
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdateExample {

    @Test
    fun run() {
        val service = UpdateServiceStub()
        // Sets the API base that Client calls go to, so it must come before the check.
        System.setProperty("liveupdates.api", service.start())
        try {
            update(
                requireNotNull(System.getProperty("app")) { "Give the app as -Dapp=" },
                requireNotNull(System.getProperty("channel")) { "Give the channel as -Dchannel=" },
                System.getProperty("snapshot")
            )
        } finally {
            // Runs even when an argument is missing or a call throws, so the server is always shut
            // down.
            service.stop()
        }
    }

    /**
     * Checks for an update, then downloads it as a zip, or file by file from its manifest.
     */
    private fun update(app: String, channel: String, snapshot: String?) {
        val context = RuntimeEnvironment.getApplication()
        val check = Client.checkForUpdate(CheckRequest(app, channel, snapshot))
        val data = check.success?.data
        if (data == null) {
            println("Check failed: ${check.error}")
            return
        }
        println("Check: $data")
        if (!data.available) return
        val id = data.snapshot!!
        if (!data.partial) {
            println("Zip: ${Client.downloadUpdate(context, app, id, data.url!!)}")
            return
        }
        val manifest = Client.getManifest(app, id, data.url!!)
        println("Manifest: $manifest")
        // Files land in <live updates folder>/<app>/<id>, beside where downloadUpdate saves
        // <app>/<id>.zip.
        val destination = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "$app/$id")
        manifest.payload?.forEach {
            // Each href is resolved against the manifest's base URL; the query is passed
            // separately, and downloadFile appends it.
            val url = "${manifest.baseUrl}/${it.href}"
            println("File: ${Client.downloadFile(app, id, it.href, url, manifest.query, destination)}")
        }
    }
}
