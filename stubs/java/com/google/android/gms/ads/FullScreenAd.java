// Stand-in for the Google Mobile Ads SDK (not rebuilt here): only what the app calls.
// What the stand-in's full-screen ads share: a load answers on the main looper, with an ad when
// the device reports a connected network, else with ERROR_CODE_NETWORK_ERROR; show runs the
// callbacks in order: showed, the reward (rewarded ads only), dismissed.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    protected static <T> void load(Context context, Supplier<T> ad, Consumer<T> onAdLoaded,
                                   Consumer<LoadAdError> onAdFailedToLoad) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) {
                onAdLoaded.accept(ad.get());
            } else {
                onAdFailedToLoad.accept(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error"));
            }
        });
    }

    protected void show(Runnable reward) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) callback.onAdShowedFullScreenContent();
        reward.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
