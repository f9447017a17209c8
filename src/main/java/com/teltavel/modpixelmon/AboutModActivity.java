/*
 * Shows the about screen with a back button and a link to the policy screen, and for users without
 * a subscription fills the banner container with an adaptive banner from the shared ads provider.
 * The subscription flag is read once in onCreate, so a change in subscription only takes effect
 * when the screen is created again.
 */
package com.teltavel.modpixelmon;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

public class AboutModActivity extends AppCompatActivity {
    private final AdsProvider adsProvider = AdsProvider.INSTANCE;
    private Boolean isSubscribed;

    /**
     * Anchored adaptive banners take a width in dp, so the pixel width is divided by density and
     * truncated: 1080 px at density 2.75 gives 392 dp.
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
        setContentView(R.layout.activity_about);

        isSubscribed = SubscriptionState.INSTANCE.isSubscribed(this);

        FrameLayout adViewContainer = findViewById(R.id.adViewContainer);

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> super.onBackPressed());

        TextView policyTextView = findViewById(R.id.policy);
        policyTextView.setOnClickListener(view -> {
            Intent nextScreenIntent = new Intent(this, PolicyActivity.class);
            startActivity(nextScreenIntent);
        });

        if (!isSubscribed) {
            adsProvider.initAdView(this, getAdSize(), adViewContainer, true);
        }
    }
}
