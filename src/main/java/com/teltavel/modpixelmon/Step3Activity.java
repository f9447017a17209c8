/*
 * Third step screen: the go button leads to the fourth step and forwards the mod number this
 * screen received. For users without a subscription it loads a banner and an interstitial. When
 * moving on, showNextScreen shows a ready interstitial at once, or shows a loading layout and
 * waits three seconds for the ad to load. The subscription flag is read once in onCreate.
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

public class Step3Activity extends AppCompatActivity {
    private final AdsProvider adsProvider = AdsProvider.INSTANCE;
    ConstraintLayout loadingLayout = null;
    private Boolean isSubscribed;
    /**
     * Made on the first click that finds no ad ready, then reused; onDestroy cancels it.
     */
    private Timer timer = null;

    /**
     * The pixel width is turned into dp for the adaptive banner: 1080 px at density 2.625 gives
     * 411 dp.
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
        setContentView(R.layout.activity_step3);

        isSubscribed = SubscriptionState.INSTANCE.isSubscribed(this);

        loadingLayout = findViewById(R.id.loadingLayout);

        FrameLayout bannerAdViewContainer = findViewById(R.id.adViewContainer);

        Button goButton = findViewById(R.id.go);
        goButton.setOnClickListener(view -> {
            Intent nextScreenIntent = new Intent(this, Step4Activity.class);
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

        // Ads are set up only when the user has no subscription.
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

    private void showNextScreen(Intent nextScreenIntent) {
        final Activity activity = this;

        // Passes the same mod number on so the fourth step shows the same mod.
        nextScreenIntent.putExtra(ChooseModActivityKt.MOD_NUMBER, getModNumber());

        if (!isSubscribed) {
            loadingLayout.setVisibility(View.VISIBLE);
            // A loaded interstitial lets the move happen right away, with the ad shown straight
            // after.
            if (adsProvider.isInterstitialLoaded()) {
                startActivity(nextScreenIntent);
                adsProvider.showInterstitial(this);
                loadingLayout.setVisibility(View.GONE);
            } else {
                Log.d("INTER_LOG", "The interstitial wasn't loaded yet.");

                // The timer and its single background thread are kept in a field so onDestroy can
                // stop them.
                if (timer == null) timer = new Timer();
                // After 3000 ms the next screen opens regardless, and the interstitial appears
                // only if it finished loading during the wait.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer fires on a background thread; activity and view calls must run
                        // on the main thread.
                        runOnUiThread(() -> {
                            startActivity(nextScreenIntent);
                            if (adsProvider.isInterstitialLoaded()) {
                                adsProvider.showInterstitial(activity);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        });
                    }
                }, 3000);

                adsProvider.loadInterstitial(this, false);
            }
        } else {
            startActivity(nextScreenIntent);
        }
    }

    private int getModNumber() {
        Intent intent = getIntent();
        // Defaults to mod 1 when no number was passed.
        return intent.getIntExtra(ChooseModActivityKt.MOD_NUMBER, 1);
    }
}
