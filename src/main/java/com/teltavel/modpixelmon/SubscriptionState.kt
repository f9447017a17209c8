/*
 * Keeps the subscription flag as a single boolean in the app's private shared preferences.
 * isSubscribed reads it and editSubscriptionState writes it, both through the same file and key
 * resources, and a flag that was never written reads as false.
 */
package com.teltavel.modpixelmon

import android.content.Context

object SubscriptionState {

    fun isSubscribed(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.shared_pref_key),
            Context.MODE_PRIVATE
        )
        return prefs.getBoolean(context.getString(R.string.shared_pref_subs_key), false)
    }

    fun editSubscriptionState(context: Context, isSubscribed: Boolean) {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.shared_pref_key),
            Context.MODE_PRIVATE
        ) ?: return
        with(sharedPref.edit()) {
            putBoolean(context.getString(R.string.shared_pref_subs_key), isSubscribed)
            // apply updates the in-memory value at once and writes to disk in the background, so
            // an immediate isSubscribed already sees the new flag.
            apply()
        }
    }
}
