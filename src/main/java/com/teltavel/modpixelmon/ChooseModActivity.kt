/*
 * Shows seven mod buttons, and tapping one opens MainActivity with that button's number, 1 to 7,
 * stored in the Intent under MOD_NUMBER. Buttons 5 to 7 are visible only when SubscriptionState
 * reports a subscription. That check runs lazily, the first time updateUI reads isSubscribed at
 * the end of onCreate.
 */
package com.teltavel.modpixelmon

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

// Constant for passing mod number in Intent
const val MOD_NUMBER = "com.teltavel.modpixelmon.MOD_NUMBER"

class ChooseModActivity : AppCompatActivity() {

    private lateinit var mod1: Button
    private lateinit var mod2: Button
    private lateinit var mod3: Button
    private lateinit var mod4: Button
    private lateinit var mod5: Button
    private lateinit var mod6: Button
    private lateinit var mod7: Button

    /**
     * The lazy delegate runs the subscription check at most once per activity instance, so a
     * change in subscription after that is seen only when the activity is recreated.
     */
    private val subscribedState = lazy { SubscriptionState.isSubscribed(this) }
    private val isSubscribed: Boolean
        get() = subscribedState.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_mod)

        mod1 = findViewById(R.id.mod1)
        mod1.setOnClickListener { showNextScreen(1) }
        mod2 = findViewById(R.id.mod2)
        mod2.setOnClickListener { showNextScreen(2) }
        mod3 = findViewById(R.id.mod3)
        mod3.setOnClickListener { showNextScreen(3) }
        mod4 = findViewById(R.id.mod4)
        mod4.setOnClickListener { showNextScreen(4) }
        mod5 = findViewById(R.id.mod5)
        mod5.setOnClickListener { showNextScreen(5) }
        mod6 = findViewById(R.id.mod6)
        mod6.setOnClickListener { showNextScreen(6) }
        mod7 = findViewById(R.id.mod7)
        mod7.setOnClickListener { showNextScreen(7) }

        // This must come after the findViewById calls, since updateUI reads the lateinit fields
        // mod5 to mod7 and would throw if they were not yet assigned.
        updateUI()
    }

    private fun showNextScreen(modNum: Int) {
        val intent = Intent(this, MainActivity::class.java)
        // For example, tapping mod3 puts the Int 3 under MOD_NUMBER.
        intent.putExtra(MOD_NUMBER, modNum)
        startActivity(intent)
    }

    private fun updateUI() {
        if (isSubscribed) {
            mod5.visibility = View.VISIBLE
            mod6.visibility = View.VISIBLE
            mod7.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons also take up no layout space.
            mod5.visibility = View.GONE
            mod6.visibility = View.GONE
            mod7.visibility = View.GONE
        }
    }
}
