/*
 * Shows a subscription offer, buys it through Google Play Billing and then moves on to
 * ChooseModActivity. onCreate wires the buttons and builds the BillingClient. Once setup reports
 * OK, the single subscription id is queried, and the returned SkuDetails is stored and its price
 * is written into both descriptions. The buy button launches the billing flow only when that
 * SkuDetails is present. Purchase results arrive through purchaseUpdateListener, are acknowledged
 * when needed, and end with recording the subscription state and leaving.
 */
package com.teltavel.modpixelmon

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BuySubscriptionActivity : AppCompatActivity() {

    private lateinit var billingClient: BillingClient
    private lateinit var description1: TextView
    private lateinit var description2: TextView
    /**
     * Stays null until the subscription query returns an entry, and the buy button reads it to
     * choose between launching billing and leaving.
     */
    private var skuDetails: SkuDetails? = null

    companion object {
        private const val TAG = "TAG_INAPP"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub)

        description1 = findViewById(R.id.description1)
        description2 = findViewById(R.id.description2)

        // Both cancel views leave without buying, and startChooseModActivity also finishes this
        // activity.
        findViewById<ImageView>(R.id.cancel).setOnClickListener {
            startChooseModActivity()
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            startChooseModActivity()
        }

        findViewById<Button>(R.id.tryButton).setOnClickListener {
            // A null value means setup or the query has not succeeded yet, so the user sees an
            // error and is sent on instead of waiting.
            if (skuDetails == null) {
                Toast.makeText(applicationContext, getString(R.string.sub_error), Toast.LENGTH_SHORT).show()
                startChooseModActivity()
            } else if (skuDetails != null) {
                val billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails!!)
                    .build()

                billingClient.launchBillingFlow(this, billingFlowParams)
            }
        }

        setupBillingClient()
    }

    //billing client stuff
    private fun setupBillingClient() {
        // The billing library requires enablePendingPurchases before build, and the listener
        // receives every purchase result for this client.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        startConnection()
    }

    private fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                Log.d(TAG, "onBillingSetupFinished: response code is $responseCode")
                // Only an OK setup triggers the product query. Any other code leaves skuDetails
                // null, so the buy button takes the error path.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Setup Billing Done")
                    queryAvailableSubscriptions()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service Disconnected")
                // Reconnects at once on every disconnect with the same listener, so a reconnect
                // that succeeds queries the product again.
                startConnection()
            }
        })
    }

    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(TAG, "billingResult responseCode: $responseCode")
        Log.d(TAG, "billingResult debugMessage: $debugMessage")
        // Non-OK codes, such as a user cancel, and a null list are only logged, and nothing is
        // recorded.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun queryAvailableSubscriptions() {

        val skuList = ArrayList<String>()
        // The query asks for this one subscription id only.
        skuList.add("pixelmon")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Log.d(TAG, "queryAvaliableSubscriptions: response code is $responseCode")
            Log.d(TAG, "queryAvaliableSubscriptions: debug message is $debugMessage")
            Log.d(TAG, "queryAvaliableSubscriptions: $skuDetailsList")

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    // Each entry goes to updateUI, which overwrites the stored details, so with
                    // several entries the last one is kept.
                    for (skuDetails in skuDetailsList) {
                        Log.v(TAG, "skuDetailsList : $skuDetailsList")
                        updateUI(skuDetails)

                    }
                }
            }
        }
    }
    private fun updateUI(skuDetails: SkuDetails?) {
        Log.d(TAG, "updateUI")
        if (skuDetails != null) {
            this.skuDetails = skuDetails
            // The price string is the format argument for both sub_description and
            // sub_description_small.
            description1.text = getString(R.string.sub_description, skuDetails.price)
            description2.text = getString(R.string.sub_description_small, skuDetails.price)

        }
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.d(TAG, "handlePurchase: $purchase")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // A purchase that is already acknowledged skips this call. Google Play refunds
            // subscriptions that stay unacknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParam = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // The acknowledge result is only logged and does not change what happens next.
                billingClient.acknowledgePurchase(acknowledgePurchaseParam) { billingResult ->
                    val responseCode = billingResult.responseCode
                    val debugMessage = billingResult.debugMessage
                    Log.d(TAG, "handlePurchase: acknowledge response code is $responseCode")
                    Log.d(TAG, "handlePurchase: acknowledge debugMessage is $debugMessage")

                }
            }
        }
        turnOffAds()
    }

    private fun turnOffAds() {
        // Writes true through SubscriptionState.editSubscriptionState with this activity as
        // context, then leaves.
        SubscriptionState.editSubscriptionState(this, true)
        startChooseModActivity()
    }

    private fun startChooseModActivity() {
        startActivity(Intent(this, ChooseModActivity::class.java))
        finish()
    }

}
