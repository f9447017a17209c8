/*
 * Opening screen for a chosen mod: it shows the mod's title, and the go button moves on to the
 * first step screen, carrying the mod number forward. Users without a subscription get a banner
 * and an interstitial between screens. showNextScreen shows a ready interstitial at once, or
 * covers the screen with a loading layout and waits three seconds for one to load. The
 * subscription flag is read once in onCreate.
 */
package com.teltavel.modpixelmon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdSize;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private final AdsProvider adsProvider = AdsProvider.INSTANCE;
    private ConstraintLayout loadingLayout = null;
    private Boolean isSubscribed;
    /**
     * Created on the first click that finds no interstitial ready and reused after that, so
     * onDestroy cancels every pending move on with a single call.
     */
    private Timer timer = null;

    /**
     * The banner API takes width in dp: 1440 px at density 3.5 becomes 411 dp after truncation.
     */
    private AdSize getAdSize() {
        Display adDisplay = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics adOutMetrics = new DisplayMetrics();
        adDisplay.getMetrics(adOutMetrics);
        float density = adOutMetrics.density;
        int adWidthPixels = (int) (adOutMetrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthPixels);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isSubscribed = SubscriptionState.INSTANCE.isSubscribed(this);

        TextView titleTextView = findViewById(R.id.textView3);
        // The mod number from the launching intent picks the title that fills the text1 format
        // string.
        titleTextView.setText(getString(R.string.text1, getModName()));
        loadingLayout = findViewById(R.id.loadingLayout);

        FrameLayout bannerAdViewContainer = findViewById(R.id.adViewContainer);

        Button goButton = findViewById(R.id.go);
        goButton.setOnClickListener(view -> {
            Intent nextScreenIntent = new Intent(this, Step1Activity.class);
            showNextScreen(nextScreenIntent);
        });

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> super.onBackPressed());

        Button aboutButton = findViewById(R.id.about);
        aboutButton.setOnClickListener(view -> {
            Intent aboutScreenIntent = new Intent(this, AboutModActivity.class);
            startActivity(aboutScreenIntent);
        });

        TextView policyTextView = findViewById(R.id.policy);
        policyTextView.setOnClickListener(view -> {
            Intent nextScreenIntent = new Intent(this, PolicyActivity.class);
            startActivity(nextScreenIntent);
        });

        // Ad setup is skipped for subscribers, matching the check in showNextScreen.
        if (!isSubscribed) {
            adsProvider.initInterstitial(this, false);
            adsProvider.initAdView(this, getAdSize(), bannerAdViewContainer, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen drops the pending move on, so it neither navigates nor shows an ad.
        if (timer != null) timer.cancel();
    }

    private int getModNumber() {
        Intent intent = getIntent();
        // Screens pass the mod number along in their intents; a missing extra falls back to 1.
        return intent.getIntExtra(ChooseModActivityKt.MOD_NUMBER, 1);
    }

    private String getModName() {
        // Numbers 2 to 7 pick their own title; 1 and any other value, such as 0 or 9, fall back to
        // the first addon's title.
        switch (getModNumber()) {
            case 2:
                return getString(R.string.addon2_title);
            case 3:
                return getString(R.string.addon3_title);
            case 4:
                return getString(R.string.addon4_title);
            case 5:
                return getString(R.string.addon5_title);
            case 6:
                return getString(R.string.addon6_title);
            case 7:
                return getString(R.string.addon7_title);
            case 1:
            default:
                return getString(R.string.addon1_title);
        }
    }

    private void showNextScreen(Intent nextScreenIntent) {
        final Activity activity = this;

        // Forwarding the number lets the next screen resolve the same mod.
        nextScreenIntent.putExtra(ChooseModActivityKt.MOD_NUMBER, getModNumber());

        if (!isSubscribed) {
            loadingLayout.setVisibility(View.VISIBLE);
            // With an ad ready there is no wait: the next screen is started and the interstitial
            // shown right after.
            if (adsProvider.isInterstitialLoaded()) {
                startActivity(nextScreenIntent);
                adsProvider.showInterstitial(this);
                loadingLayout.setVisibility(View.GONE);
            } else {
                Log.d("INTER_LOG", "The interstitial wasn't loaded yet.");

                if (timer == null) timer = new Timer();
                // After 3000 ms the next screen starts whether or not an ad arrived; the
                // interstitial is shown only if the load requested below has finished by then.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's background thread, so starting the
                        // activity and changing views are posted to the main thread.
                        runOnUiThread(() -> {
                            startActivity(nextScreenIntent);
                            if (adsProvider.isInterstitialLoaded()) {
                                adsProvider.showInterstitial(activity);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        });
                    }
                }, 3000);

                // Requested after scheduling; the outcome is only checked when the timer fires.
                adsProvider.loadInterstitial(this, false);
            }
        } else {
            startActivity(nextScreenIntent);
        }
    }
}
