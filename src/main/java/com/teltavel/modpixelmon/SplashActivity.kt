/*
 * Splash screen that picks the next screen from the subscription status. After a fixed wait for
 * the billing client, a subscribed user goes straight to ChooseModActivity. Otherwise the stored
 * flag is set to false and a three-second countdown starts. When the countdown ends, the
 * application object is asked to show an app-open ad. After that, offerSubscription goes to
 * BuySubscriptionActivity if subscriptions are available, and to ChooseModActivity if not. Every
 * route leaves through startNextActivity, which also finishes the splash.
 */
package com.teltavel.modpixelmon

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private lateinit var billingClient: MyBillingClient
    /**
     * Lazy, so billing availability is checked only when offerSubscription first runs, well after
     * onCreate has assigned billingClient.
     */
    private val isSubAvailable by lazy { billingClient.isSubscriptionsAvailable() }
    private var secondsRemaining: Long = 0
    private var countDownTimer: CountDownTimer? = null

    companion object {
        const val COUNTER_TIME = 3L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val cp = findViewById<CircularProgressBar>(R.id.cp)
        cp.apply {
            progressBarWidth = 20f
            backgroundProgressBarWidth = 10f
            // The 6000 ms animation about matches the 3000 ms delay plus the 3-second countdown a
            // non-subscriber sits through.
            setProgressWithAnimation(100f, 6000)
        }

        billingClient = MyBillingClient(this@SplashActivity, lifecycleScope)

        lifecycleScope.launch {
            // Give the billing client time to query purchases
            delay(3000)

            if (billingClient.isUserHasSubscription()) {
                // Storing the result lets SubscriptionState.isSubscribed report it later without
                // another billing query.
                SubscriptionState.editSubscriptionState(this@SplashActivity, true)
                startNextActivity(Intent(this@SplashActivity, ChooseModActivity::class.java))
                Log.d("TAG", "onCreate: sub is active")
            } else {
                SubscriptionState.editSubscriptionState(this@SplashActivity, false)
                createTimer(COUNTER_TIME)
                Log.d("TAG", "onCreate: sub is not active")
            }
        }
    }

    private fun createTimer(time: Long) {
        // With COUNTER_TIME 3 this runs 3000 ms and ticks every 1000 ms. secondsRemaining rounds
        // up, so 2400 ms left gives 2 + 1 = 3.
        countDownTimer = object : CountDownTimer(time * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                secondsRemaining = (millisUntilFinished / 1000) + 1
            }

            override fun onFinish() {
                secondsRemaining = 0
                val application = application as? AppMetrica
                // If the application is not of the expected type, the ad step is skipped and the
                // user still moves on.
                if (application == null) {
                    Log.e(TAG_APP_OPEN, "Failed to cast application.")
                    offerSubscription()
                    return
                }
                application.showAdIfAvailable(this@SplashActivity) {
                    offerSubscription()
                }
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash screen stops the countdown, so no ad or next screen follows.
        countDownTimer?.cancel()
    }

    private fun offerSubscription() {
        if (isSubAvailable) {
            startNextActivity(Intent(this@SplashActivity, BuySubscriptionActivity::class.java))
        } else {
            startNextActivity(Intent(this@SplashActivity, ChooseModActivity::class.java))
        }
    }

    private fun startNextActivity(nextIntent: Intent) {
        startActivity(nextIntent)
        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
