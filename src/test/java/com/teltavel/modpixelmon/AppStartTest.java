package com.teltavel.modpixelmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void newUserGoesFromSplashToAddOnList() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppMetrica);

        // Frames wait on the clock, so the 6 s progress animation does not move it at once.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        CircularProgressBar progressBar = splash.findViewById(R.id.cp);

        // The 3 s wait for the store: it has no store app here, so the unpaid state is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(progressBar.getProgress() > 0f);
        assertTrue(app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE)
                .contains(app.getString(R.string.shared_pref_subs_key)));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The 3 s count, then the app-open ad step (none loaded yet) and the add-on list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChooseModActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backingOutDuringTheCountdownOpensNothing() {
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
