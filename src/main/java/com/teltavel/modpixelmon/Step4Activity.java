/*
 * Passes the mod number this screen received on to the download screen, showing an interstitial ad
 * first to users without a subscription. Subscription state is read once in onCreate and decides
 * both whether ads are set up and how the go button navigates. If no interstitial is ready when go
 * is pressed, the code asks for one to load and waits three seconds before moving on. Destroying
 * the screen cancels that wait.
 */
package com.teltavel.modpixelmon;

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

public class Step4Activity extends AppCompatActivity {

    private final AdsProvider adsProvider = AdsProvider.INSTANCE;

    /**
     * Read only in onCreate, so a subscription change while this screen is open is not seen.
     */
    private Boolean isSubscribed;
    /**
     * Created on the first tap that finds no loaded interstitial, then reused.
     */
    private Timer timer = null;

    ConstraintLayout loadingLayout = null;

    /**
     * The adaptive banner needs a width in density-independent units. For example, 1080 pixels at
     * density 2.625 gives 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step4);

        this.isSubscribed = SubscriptionState.INSTANCE.isSubscribed(this);
        this.loadingLayout = findViewById(R.id.loadingLayout);

        FrameLayout adContainerView = findViewById(R.id.adViewContainer);

        Button goButton = findViewById(R.id.go);
        goButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, DownloadActivity.class);
            showNextScreen(intent);
        });

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(v -> super.onBackPressed());

        Button aboutButton = findViewById(R.id.about);
        aboutButton.setOnClickListener(v -> startActivity(new Intent(this, AboutModActivity.class)));

        TextView policyTextView = findViewById(R.id.policy);
        policyTextView.setOnClickListener(v -> startActivity(new Intent(this, PolicyActivity.class)));

        // Subscribers get no ad setup at all.
        if (!isSubscribed) {
            adsProvider.initInterstitial(this, false);
            adsProvider.initAdView(this, getAdSize(), adContainerView, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen drops the pending move on, so it neither navigates nor shows an ad.
        if (timer != null) timer.cancel();
    }

    private void showNextScreen(Intent intent) {
        intent.putExtra(ChooseModActivityKt.MOD_NUMBER, getModNumber());
        if (!isSubscribed) {
            loadingLayout.setVisibility(View.VISIBLE);
            // With an ad ready, the next screen starts and the ad shows at once, so the loading
            // overlay is hidden straight away.
            if (adsProvider.isInterstitialLoaded()) {
                startActivity(intent);
                adsProvider.showInterstitial(this);
                loadingLayout.setVisibility(View.GONE);
            } else {
                Log.d("INTER_LOG", "The interstitial wasn't loaded yet.");

                // Give the interstitial a few seconds to load before moving on
                final var activity = this;
                if (timer == null) timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's background thread, so starting the
                        // activity and changing views are posted to the UI thread.
                        runOnUiThread(() -> {
                            startActivity(intent);
                            // The ad is shown only if the load finished within the three seconds.
                            // Otherwise the user moves on without one.
                            if (adsProvider.isInterstitialLoaded()) {
                                adsProvider.showInterstitial(activity);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        });
                    }
                }, 3000);

                // Requested after scheduling, so the wait is capped at three seconds whether or
                // not the load succeeds.
                adsProvider.loadInterstitial(this, false);
            }
        } else {
            startActivity(intent);
        }
    }

    private int getModNumber() {
        Intent intent = getIntent();
        // Falls back to mod 1 when the launching intent carried no mod number.
        return intent.getIntExtra(ChooseModActivityKt.MOD_NUMBER, 1);
    }
}
