/*
 * Sends the library's debug and error messages to the Android log, always under one tag so they
 * can be filtered together.
 */
package io.ionic.liveupdates

import android.util.Log

/**
 * Writes the library's messages to the Android log under one tag.
 */
internal object Logger {

    private const val TAG = "LiveUpdates"

    /**
     * Logs a debug message.
     */
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Logs an error message.
     */
    fun error(message: String) {
        Log.e(TAG, message)
    }
}
