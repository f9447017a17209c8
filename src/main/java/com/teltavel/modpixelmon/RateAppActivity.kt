package com.teltavel.modpixelmon

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown once an add-on is saved: Rate opens the app's store page, Back returns.
 */
class RateAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate)

        findViewById<Button>(R.id.rate).setOnClickListener { rateApp() }
        findViewById<Button>(R.id.back).setOnClickListener { onBackPressed() }
    }

    private fun rateApp() {
        // The store app handles market://; without it the store's web page opens instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
