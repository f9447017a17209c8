package com.teltavel.modpixelmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    private static long count(String message) {
        return ShadowLog.getLogsForTag("ADS_APP_OPEN").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void loadedAdIsShownWhenTheAppReturnsToTheForeground() {
        // Android creates the manifest's providers at start; Robolectric does not, so do its part.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.teltavel.modpixelmon.pixelmon.lifecycle-process");

        // First foreground: no ad yet, so one is loaded.
        ActivityController<ChooseModActivity> screen = Robolectric.buildActivity(ChooseModActivity.class).setup();
        assertEquals(1, count("onAdLoaded."));
        assertEquals(0, count("onAdShowedFullScreenContent."));

        // Background (the process lifecycle waits 700 ms), then foreground again: the ad shows once.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start().resume();
        assertEquals(1, count("onAdShowedFullScreenContent."));
        assertEquals(1, count("onAdDismissedFullScreenContent."));

        // A new ad is loaded after the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("onAdLoaded."));
    }
}
