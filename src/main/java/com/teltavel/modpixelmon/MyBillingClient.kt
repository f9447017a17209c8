/*
 * Opens the billing connection as soon as the object is built and, when setup answers OK, queries
 * the store on the caller's scope. The subscription-support flag is set as soon as that query
 * runs. The purchase flag is set only when the purchase callback answers, so the getters return
 * false if read right after construction.
 */
package com.teltavel.modpixelmon

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Connects to the store when created and asks it whether subscriptions are supported and whether
 * the user holds a purchased subscription. Both answers stay false until the store has said yes.
 */
class MyBillingClient(activity: Activity, private val scope: CoroutineScope) {

    companion object {
        private const val TAG = "TAG_BILLING"
    }

    @Volatile
    private var subscriptionsAvailable = false
    @Volatile
    private var userHasSubscription = false

    /**
     * Declared before the init block, so it exists by the time startConnection runs, because
     * property initializers and init blocks run in declaration order.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener { billingResult, _ -> Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode}") }
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(TAG, "onBillingSetupFinished: response code is ${billingResult.responseCode}")
                // Any other response code launches nothing, so both flags stay false.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Cancelled with the scope, so a closed splash screen asks nothing more.
                    scope.launch { queryStore() }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service Disconnected")
            }
        })
    }

    private fun queryStore() {
        subscriptionsAvailable = billingClient
            .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            .responseCode == BillingClient.BillingResponseCode.OK
        // An OK result with at least one PURCHASED entry gives true; an empty list, or one holding
        // only pending purchases, leaves false.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            userHasSubscription = billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                    purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        }
    }

    fun isSubscriptionsAvailable(): Boolean = subscriptionsAvailable

    fun isUserHasSubscription(): Boolean = userHasSubscription
}
