/*
 * Handles each start request on a new thread. onStartCommand reads the relative path and the
 * target document URI from the intent, and download streams the HTTP body into that document. The
 * outcome goes out as a local broadcast, which receivers match with getIntentFilter. Each request
 * stops only its own start id, and START_NOT_STICKY means an interrupted download is not started
 * again.
 */
package com.teltavel.modpixelmon

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches an add-on file from the add-on server (R.string.addon_server_url) into the document the
 * user created, off the main thread, then broadcasts download_completed, or download_error on any
 * failure, and stops itself.
 */
class MyDownloadService : Service() {

    companion object {
        const val TAG = "TAG_DOWNLOAD_SERVICE"
        const val ACTION_DOWNLOAD = "action_download"
        private const val DOWNLOAD_COMPLETED = "download_completed"
        private const val DOWNLOAD_ERROR = "download_error"

        /**
         * Receivers register with this filter because the two action constants are private.
         */
        fun getIntentFilter() = IntentFilter().apply {
            addAction(DOWNLOAD_COMPLETED)
            addAction(DOWNLOAD_ERROR)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is dropped, and its start id is stopped at once.
        if (intent?.action != ACTION_DOWNLOAD) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A missing path makes path!! throw inside the worker's try, which turns it into the error
        // broadcast.
        val path = intent.getStringExtra("extra_download_path")
        val fileUri = intent.getStringExtra("extra_file_uri")
        thread {
            // Every exception, from a malformed URL to a failed write, becomes the error broadcast
            // instead of ending the thread.
            val action = try {
                download(path!!, Uri.parse(fileUri))
                DOWNLOAD_COMPLETED
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download $path into $fileUri", e)
                DOWNLOAD_ERROR
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
            // Runs after the broadcast; with this start id the service ends only if no later
            // request has arrived.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun download(path: String, fileUri: Uri) {
        // The path is appended to the server setting as is, with no separator added.
        val connection = URL(getString(R.string.addon_server_url) + path).openConnection() as HttpURLConnection
        try {
            // Checked before the document is opened, so a 404 for an add-on the server lacks
            // writes nothing into it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("The add-on server answered ${connection.responseCode}")
            }
            val output = contentResolver.openOutputStream(fileUri, "w") ?: throw IOException("No output")
            // Closes both streams whether the copy finishes or fails.
            output.use { connection.inputStream.use { input -> input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }
}
