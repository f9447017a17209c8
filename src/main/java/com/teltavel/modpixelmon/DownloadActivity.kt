/*
 * Lets the user save a chosen mod archive to a location they pick with the system create-document
 * screen. For mod number 1 the archive is copied from the app's assets; for any other mod number
 * MyDownloadService is started and the result arrives as a local broadcast. Non-subscribers get a
 * banner, interstitials between screens and a rewarded-ad dialog before the picker opens. Control
 * runs from the go button through prepareDownloading, the ad steps, createFile, onActivityResult
 * and beginDownload, and ends in a notification. The picked URI is shared through fileUri, kept
 * across recreation, and deleted when a download fails.
 */
package com.teltavel.modpixelmon

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DownloadActivity : AppCompatActivity() {

    companion object {
        const val TAG = "TAG_DOWNLOAD_MOD"

        private const val NOTIFY_ID = 3001
        private const val CHANNEL_ID = "default1"
        /**
         * Request code for the create-document picker; onActivityResult handles a result only when
         * it carries this code.
         */
        const val CREATE_FILE = 1001
        /**
         * Bundle key for fileUri, so a URI picked before the activity is recreated is still there
         * for beginDownload or deleteCreatedFile.
         */
        private const val KEY_FILE_URI = "key_file_uri"
    }

    /**
     * Set up only for mods other than the default; onCreate, onStart and onStop all check
     * isDefaultMod, so the lateinit field is never read for mod 1.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Read once, on first use; a change in subscription while the activity is open is not seen
     * here.
     */
    private val isSubscribed by lazy { SubscriptionState.isSubscribed(this) }
    /**
     * Falls back to 1, the default mod, when the MOD_NUMBER extra is absent.
     */
    private val modNumber by lazy { intent.getIntExtra(MOD_NUMBER, 1) }
    /**
     * Used as the asset path for mod 1, as the download path sent to the service, and as the
     * suggested file name in the picker. Values outside 1..7 fall back to the first file, so
     * modNumber 9 gives addon1_file.
     */
    private val modFileName by lazy {
        when (modNumber) {
            1 -> getString(R.string.addon1_file)
            2 -> getString(R.string.addon2_file)
            3 -> getString(R.string.addon3_file)
            4 -> getString(R.string.addon4_file)
            5 -> getString(R.string.addon5_file)
            6 -> getString(R.string.addon6_file)
            7 -> getString(R.string.addon7_file)
            else -> getString(R.string.addon1_file)
        }
    }
    private val modName by lazy {
        when (modNumber) {
            1 -> getString(R.string.addon1_title)
            2 -> getString(R.string.addon2_title)
            3 -> getString(R.string.addon3_title)
            4 -> getString(R.string.addon4_title)
            5 -> getString(R.string.addon5_title)
            6 -> getString(R.string.addon6_title)
            7 -> getString(R.string.addon7_title)
            else -> getString(R.string.addon1_title)
        }
    }
    /**
     * Only the number decides, so modNumber 9 gets the addon1 file name but still goes through the
     * network branches.
     */
    private val isDefaultMod by lazy { modNumber == 1 }

    private lateinit var adViewContainer: FrameLayout
    private lateinit var loadingLayout: ConstraintLayout
    private lateinit var mainLayout: RelativeLayout

    /**
     * Set true after a successful copy or a "download_completed" broadcast; after that the go
     * button opens the rate screen.
     */
    var isDownloaded = false
    /**
     * Document URI returned by the picker; null until the user creates a file.
     */
    private var fileUri: Uri? = null

    /**
     * Turns the container width into dp for an adaptive banner. If the container is not laid out
     * yet (width 0), it uses the display width, e.g. 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = adViewContainer.width.toFloat().takeUnless { it == 0f } ?: outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        adViewContainer = findViewById(R.id.adViewContainer)
        loadingLayout = findViewById(R.id.loadingLayout)
        mainLayout = findViewById(R.id.mainLayout)

        // The same button starts the download flow and, once a file is saved, moves on to the next
        // screen.
        findViewById<Button>(R.id.go).setOnClickListener {
            if (isDownloaded)
                startNextActivity(Intent(this, RateAppActivity::class.java))
            else prepareDownloading()
        }

        // The dialog is created only here. showAdBeforeDownloading, the only caller of
        // dialog.show(), runs only for non-subscribers.
        if (!isSubscribed) {
            initAds()
            initDialog()
        }

        // Must run before onStart, which registers the receiver.
        if (!isDefaultMod) initReceiver()

        if (savedInstanceState != null) fileUri = savedInstanceState.getParcelable(KEY_FILE_URI)
    }

    override fun onStart() {
        super.onStart()
        //Register receiver for broadcasts sent from MyDownloadService
        if (!isDefaultMod) LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastReceiver, MyDownloadService.getIntentFilter())
    }

    override fun onStop() {
        super.onStop()
        if (!isDefaultMod) LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putParcelable(KEY_FILE_URI, fileUri)
    }

    /**
     * The picker opens only after the ad reports that the reward was earned.
     */
    private val onUserEarnedRewardListener = OnUserEarnedRewardListener { _: RewardItem? ->
        Log.d(TAG_REWARDED, "User earned the reward.")
        createFile()
    }

    private lateinit var dialog: AlertDialog

    /**
     * The dialog cannot be dismissed by tapping outside it. Positive: show the rewarded ad if it
     * is loaded, otherwise open the picker directly unless the ad failed with a network error, in
     * which case nothing happens.
     */
    private fun initDialog() {
        dialog = AlertDialog.Builder(this)
                .setMessage(R.string.rewarded_dialog_message)
                .setNegativeButton(R.string.rewarded_dialog_neg_button) { di, _ ->
                    di.cancel()
                }.setPositiveButton(R.string.rewarded_dialog_pos_button) { _, _ ->
                    if (AdsProvider.isRewardedLoaded) {
                        AdsProvider.showRewarded(this, onUserEarnedRewardListener)
                    } else if (!AdsProvider.isRewardedNetworkError) createFile()
                }.setCancelable(false)
                .create()
    }


    private fun initAds() {
        AdsProvider.initInterstitial(this, false)

        val adSize = getAdSize()
        AdsProvider.initAdView(this, adSize, adViewContainer, false)

        AdsProvider.initRewarded(this)
    }

    private fun initReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            // Any broadcast that gets through the filter hides the overlay. Success marks the mod
            // as downloaded; an error deletes the document the picker created.
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "onReceive:$intent")
                hideLoadingLayout()
                when (intent.action) {
                    "download_completed" -> {
                        Toast.makeText(applicationContext, R.string.saved, Toast.LENGTH_SHORT).show()
                        showNotification(modFileName)
                        isDownloaded = true
                    }
                    "download_error" -> {
                        Toast.makeText(applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
                        deleteCreatedFile()
                    }
                }
            }
        }
    }

    /**
     * Subscribers switch screens at once; others go through the interstitial.
     */
    private fun startNextActivity(intent: Intent?) {
        if (isSubscribed) startActivity(intent)
        else showInterstitial(intent)
    }

    // Show ads between the activities
    private fun showInterstitial(intent: Intent?) {
        loadingLayout.visibility = View.VISIBLE
        mainLayout.isEnabled = false

        if (AdsProvider.isInterstitialLoaded) {
            startActivity(intent)
            AdsProvider.showInterstitial(this)
            loadingLayout.visibility = View.GONE
            mainLayout.isEnabled = true
        } else {
            // if the ad is not loaded yet - start a new activity after delay
            lifecycleScope.launch(Dispatchers.Main) {
                AdsProvider.loadInterstitial(this@DownloadActivity, false)
                delay(3000)
                AdsProvider.showInterstitial(this@DownloadActivity)
                startActivity(intent)
                loadingLayout.visibility = View.GONE
                mainLayout.isEnabled = true
            }
        }
    }

    /**
     * Only non-default mods need a connection, because mod 1 is copied from local assets.
     */
    private fun prepareDownloading() {
        if (!isDefaultMod) {
            // NOT DEFAULT MOD
            if (NetworkConnectionChecker.isConnectedToNetwork(this)) {
                // subscribers skip the ad
                if (isSubscribed) createFile()
                else showAdBeforeDownloading()
            } else showNetworkError()
        } else {
            // DEFAULT MOD
            if (isSubscribed) createFile()
            else showAdBeforeDownloading()
        }
    }

    /**
     * Three cases: the ad is ready, so the dialog shows; the last load hit a network error, so the
     * user sees a toast and a reload starts; otherwise a load starts and the result is checked
     * after a delay.
     */
    private fun showAdBeforeDownloading() {
        // show ad only if it loaded already, otherwise create the file
        if (AdsProvider.isRewardedLoaded) {
            dialog.show()
        } else if (AdsProvider.isRewardedNetworkError) {
            Toast.makeText(this, getString(R.string.toast_internet_error), Toast.LENGTH_SHORT).show()
            //Try to reload the ad
            AdsProvider.loadRewarded(this)
        } else {
            // Waits a fixed 3 s, not for a load callback. If the ad is still not ready and no
            // network error was flagged, the user goes straight to the picker; after a network
            // error nothing more happens.
            showLoadingLayout()
            AdsProvider.loadRewarded(this)
            lifecycleScope.launch(Dispatchers.Main) {
                // if the ad is not loaded yet - try to create file after delay
                delay(3000)
                hideLoadingLayout()
                if (AdsProvider.isRewardedLoaded) dialog.show()
                else if (!AdsProvider.isRewardedNetworkError) createFile()
            }
        }
    }

    /**
     * The picker creates the document with a zip MIME type and modFileName as the suggested name,
     * and returns its URI to onActivityResult under CREATE_FILE.
     */
    private fun createFile() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
            putExtra(Intent.EXTRA_TITLE, modFileName)
        }
        startActivityForResult(intent, CREATE_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // A cancelled picker or another request code is only logged; a result with no data URI is
        // ignored.
        if (requestCode == CREATE_FILE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that the user created.
            resultData?.data?.also { uri ->
                Log.d(TAG, "onActivityResult: $uri")
                // Stored before the download starts so the failure paths can delete this document.
                fileUri = uri
                if (!isDefaultMod) {
                    if (NetworkConnectionChecker.isConnectedToNetwork(this)) {
                        beginDownload()
                    } else {
                        showNetworkError()
                        // The connection was lost while the picker was open; the document the
                        // picker just created is deleted.
                        deleteCreatedFile()
                    }
                } else beginDownload()
            }
        } else {
            Log.d(TAG, "onActivityResult: \n" +
                    "requestCode: $requestCode \n" +
                    "resultCode: $resultCode \n" +
                    "resultData: $resultData")
        }
    }

    /**
     * Does nothing when fileUri is null. The overlay shown here is hidden in this method for mod
     * 1, and by the broadcast receiver for downloads.
     */
    private fun beginDownload() {
        fileUri?.let {
            showLoadingLayout()
            // The asset is copied into the picked document, opened in write-append mode, on the
            // calling thread before the lines below run.
            if (isDefaultMod) {
                // copy asset file to user selected file
                try {
                    // Both streams are closed by use, also when the copy fails.
                    assets.open(modFileName).use { input: InputStream ->
                        contentResolver.openOutputStream(it, "wa")!!.use { output: OutputStream ->
                            input.copyTo(output)
                        }
                    }

                    // call the notification to open the file with app chooser
                    showNotification(modFileName)
                    hideLoadingLayout()
                    isDownloaded = true
                } catch (e: IOException) {
                    // Unable to copy the asset file
                    Log.e(TAG, "Failed to copy asset file: $fileUri", e)
                    // On a copy failure the partly written document is deleted, so no unusable
                    // archive is left at the picked location.
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                    deleteCreatedFile()
                    hideLoadingLayout()
                }
            } else {
                // download mod file from server to chosen location
                Intent(this, MyDownloadService::class.java).apply {
                    // The service gets the file name as the download path and the target URI as a
                    // string.
                    putExtra("extra_download_path", modFileName)
                    putExtra("extra_file_uri", fileUri.toString())
                    action = MyDownloadService.ACTION_DOWNLOAD
                }.let {
                    // create service and handle broadcast
                    startService(it)
                }
            }
        }
    }


    /**
     * Shows a toast plus a notification that opens the system downloads view when tapped.
     */
    private fun showNotification(filename: String) {
        //Toast
        Toast.makeText(applicationContext, getString(R.string.toast_downloaded_text), Toast.LENGTH_SHORT).show()
        //Notification
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.\with the same id as the notification builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on; creating a channel that already exists with this
            // id does not make a second one.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH))
        }
        val pendingIntent = Intent("android.intent.action.VIEW_DOWNLOADS").let {
            PendingIntent.getActivity(this, 0, it, 0)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_body, filename))
                .setContentIntent(pendingIntent)
                .build()
        // Uses a fixed id, so each new notification replaces the last one.
        manager.notify(NOTIFY_ID, notification)
    }

    private fun deleteCreatedFile() {
        // Local copy so the null check holds for the mutable property.
        val fileUri = fileUri
        if (fileUri != null) {
            DocumentsContract.deleteDocument(contentResolver, fileUri)
        }
    }

    /**
     * Paired with hideLoadingLayout; each shows or hides the overlay and enables or disables the
     * main layout together.
     */
    private fun showLoadingLayout() {
        loadingLayout.visibility = View.VISIBLE
        mainLayout.isEnabled = false
    }

    private fun hideLoadingLayout() {
        loadingLayout.visibility = View.GONE
        mainLayout.isEnabled = true
    }

    private fun showNetworkError() {
        Toast.makeText(this, R.string.toast_internet_error, Toast.LENGTH_SHORT).show()
    }
}
