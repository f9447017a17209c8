/*
 * Application subclass that starts AppMetrica analytics and the Mobile Ads SDK when the process
 * starts, then shows an app open ad whenever the app returns to the foreground, unless the user is
 * subscribed. Activity lifecycle callbacks record the most recently started activity, and a
 * process lifecycle observer uses it as the host when the app reaches ON_START. The inner
 * AppOpenAdManager holds a single loaded ad, its load time and its loading and showing flags. A
 * show attempt that finds nothing usable starts a load for the next attempt, and each dismissal or
 * show failure reloads.
 */
package com.teltavel.modpixelmon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.Date;

public class AppMetrica extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;
    private Boolean isSubscribed;

    @Override
    public void onCreate() {
        super.onCreate();

        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");

        YandexMetrica.activate(getApplicationContext(), builder.build());
        YandexMetrica.enableActivityAutoTracking(this);


        // Registered so onActivityStarted can keep currentActivity pointing at the activity an app
        // open ad should be shown over.
        registerActivityLifecycleCallbacks(this);

        // The completion listener is empty, so nothing here waits for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Observing the process lifecycle makes ON_START fire when the app as a whole comes to the
        // foreground, not on every switch between activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        appOpenAdManager = new AppOpenAdManager();
        // refreshSubscriptionState is called only here, so isSubscribed keeps its startup value
        // for the life of the process.
        refreshSubscriptionState();
    }

    private void refreshSubscriptionState() {
        isSubscribed = SubscriptionState.INSTANCE.isSubscribed(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Depends on currentActivity having been set by onActivityStarted; for subscribers it is
        // never set and no ad is requested.
        if (!isSubscribed) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isSubscribed) return;

        // While an ad is showing the recorded activity is left alone, so an activity started
        // during the ad does not become the host for the next one.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Lets other code show an app open ad and learn through the listener when the ad finishes,
     * fails or is skipped.
     */
    public void showAdIfAvailable(@NonNull final Activity activity, @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    /**
     * Called once per show attempt: right away when no ad is ready, or after the ad is dismissed
     * or fails to show; not called when an ad is already on screen.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Keeps at most one loaded app open ad; isLoadingAd stops overlapping requests and isShowingAd
     * blocks a second show while one is up.
     */
    private class AppOpenAdManager {
        private final String LOG_TAG = AdsKt.TAG_APP_OPEN;
        private final String AD_UNIT_APP_OPEN_ID = AdsKt.AD_ID_APP_OPEN;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        private long loadTime = 0;
        private AppOpenAd appOpenAd = null;

        public AppOpenAdManager() {
        }

        /**
         * Request an ad.
         */
        private void loadAd(Context context) {
            // A request already in flight, or a fresh ad already held, makes another load
            // pointless, so repeated show attempts start at most one request.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }

            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context,
                    AD_UNIT_APP_OPEN_ID,
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            loadTime = (new Date()).getTime();
                            Log.d(LOG_TAG, "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // appOpenAd is left as it was, so isAdAvailable stays false and the
                            // next show attempt tries loading again.
                            isLoadingAd = false;
                            Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        }

                    });
        }


        /**
         * Compares the ad's age with numHours: for 4 the limit is 3,600,000 × 4 = 14,400,000 ms,
         * so an ad loaded 14,399,999 ms ago passes and one loaded exactly 14,400,000 ms ago fails.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * Check if an ad is loaded and was loaded less than 4 hours ago.
         */
        private boolean isAdAvailable() {
            // An ad older than four hours counts as missing, which also lets loadAd replace it.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        /**
         * Show the ad if one isn't already showing.
         */
        private void showAdIfAvailable(@NonNull final Activity activity) {
            showAdIfAvailable(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {
                        }
                    });
        }

        /**
         * Show the ad if one isn't already showing.
         */
        private void showAdIfAvailable(
                @NonNull final Activity activity,
                @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
            // Returns without calling the listener; the ad already on screen calls its own
            // listener when it ends.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            // With no usable ad the caller is released at once and a load begins for the next
            // foreground; this attempt shows nothing.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
                return;
            }

            Log.d(LOG_TAG, "Will show ad.");
            // Attached before show so that dismissal and show failure both clear the ad, reset
            // isShowingAd, release the caller and preload a replacement.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Dropping the reference keeps the shown ad from being offered again
                            // and lets loadAd request a new one.
                            appOpenAd = null;
                            isShowingAd = false;
                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;
                            Log.d(LOG_TAG,"onAdFailedToShowFullScreenContent: "+ adError.getMessage());
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        }
                    });
            // Set before show so a foreground event arriving while the ad opens returns early
            // instead of showing a second ad.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
}
