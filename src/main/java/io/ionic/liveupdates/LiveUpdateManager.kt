/*
 * Locates the on-device folder that holds live update snapshots, a fixed subfolder of the app's
 * private files directory.
 */
package io.ionic.liveupdates

import android.content.Context
import java.io.File

/**
 * Knows where live updates are kept on the device.
 */
object LiveUpdateManager {

    private const val LIVE_UPDATES_DIRECTORY = "live_updates"

    /**
     * The folder under the app's files directory that holds a folder for each app's snapshots.
     */
    fun getLiveUpdatesDirectory(context: Context): File {
        return File(context.filesDir, LIVE_UPDATES_DIRECTORY)
    }
}
