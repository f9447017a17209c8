/*
 * Drives the add-on screens with Robolectric: from the list, through MainActivity and the four
 * step screens, to DownloadActivity. Each test sets up the state it depends on, such as the stored
 * subscription flag or an absent network, before the first screen is built. The click helper reads
 * which screen a click opened from the started-activity queue. Screens are chained by starting
 * each new activity from the intent the previous one produced, so the add-on number is checked at
 * every hop.
 */
package com.teltavel.modpixelmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddOnStepsTest {
    /**
     * The extra that carries the add-on number. The asserts read it with a default of 0, so a
     * missing extra shows up as 0, not as the expected number.
     */
    private static final String MOD_NUMBER_KEY = "com.teltavel.modpixelmon.MOD_NUMBER";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity through create, start and resume; a null intent starts it with a
     * default intent.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Consumes the next started activity and returns it, or null when the click started nothing
     * yet.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void nonSubscriberWalksFromTheListToTheDownloadWithAddOnThree() {
        ChooseModActivity list = start(ChooseModActivity.class, null);
        // Without a subscription, add-ons 5 to 7 are hidden.
        for (int id : new int[]{R.id.mod5, R.id.mod6, R.id.mod7}) {
            assertEquals(View.GONE, list.findViewById(id).getVisibility());
        }
        Intent next = click(list, R.id.mod3);
        Activity screen = start(MainActivity.class, next);
        TextView title = screen.findViewById(R.id.textView3);
        // The title is R.string.text1 formatted with add-on 3's title.
        assertEquals(app.getString(R.string.text1, app.getString(R.string.addon3_title)), title.getText().toString());

        // Each pass checks the current screen's banner, clicks Go, expects the next class in this
        // order with add-on 3 still carried, then starts that class from the produced intent.
        for (Class<?> following : List.of(Step1Activity.class, Step2Activity.class, Step3Activity.class,
                Step4Activity.class, DownloadActivity.class)) {
            ViewGroup banner = screen.findViewById(R.id.adViewContainer);
            assertTrue(banner.getChildAt(0) instanceof AdView);
            // The interstitial loaded with the screen: the next one starts at once.
            next = click(screen, R.id.go);
            assertEquals(following.getName(), next.getComponent().getClassName());
            assertEquals(3, next.getIntExtra(MOD_NUMBER_KEY, 0));
            // The loading layout stays hidden because nothing had to wait.
            assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
            screen = start(following.asSubclass(Activity.class), next);
        }
    }

    @Test
    public void withoutALoadedInterstitialTheNextScreenWaitsThreeSeconds() throws InterruptedException {
        // With no active network the screen has no loaded interstitial, so Go takes the waiting
        // path.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Step3Activity step = start(Step3Activity.class, new Intent().putExtra(MOD_NUMBER_KEY, 2));

        // Go starts nothing at first and shows the loading layout instead.
        assertNull(click(step, R.id.go));
        assertEquals(View.VISIBLE, step.findViewById(R.id.loadingLayout).getVisibility());
        // The wait runs on real time, so the test sleeps 300 ms past the 3 s, then drains the main
        // looper to run what was posted.
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(Step4Activity.class.getName(), next.getComponent().getClassName());
        // Add-on 2 is carried across the delayed start too.
        assertEquals(2, next.getIntExtra(MOD_NUMBER_KEY, 0));
        assertEquals(View.GONE, step.findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void leavingTheScreenDuringTheWaitOpensNothing() throws InterruptedException {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The controller is kept so the lifecycle can be driven to destroy while the wait is
        // pending.
        ActivityController<Step1Activity> step = Robolectric.buildActivity(Step1Activity.class).setup();

        assertNull(click(step.get(), R.id.go));
        step.get().findViewById(R.id.back).performClick();
        step.pause().stop().destroy();
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing starts after the wait has elapsed, because the screen was left first.
        assertNull(shadowOf(step.get()).getNextStartedActivity());
    }

    @Test
    public void subscriberSeesAllAddOnsAndNoAds() {
        // Stored before the list is built, so every screen reads the subscriber state at creation.
        SubscriptionState.INSTANCE.editSubscriptionState(app, true);
        ChooseModActivity list = start(ChooseModActivity.class, null);
        for (int id : new int[]{R.id.mod5, R.id.mod6, R.id.mod7}) {
            assertEquals(View.VISIBLE, list.findViewById(id).getVisibility());
        }
        Intent next = click(list, R.id.mod7);
        MainActivity main = start(MainActivity.class, next);
        // No banner is added for a subscriber.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adViewContainer)).getChildCount());

        // Go moves on at once, with no interstitial wait and no loading layout.
        next = click(main, R.id.go);
        assertEquals(Step1Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra(MOD_NUMBER_KEY, 0));
        assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void unknownAddOnNumberShowsTheFirstTitle() {
        // Number 9 matches no add-on, and the title falls back to add-on 1's.
        MainActivity main = start(MainActivity.class, new Intent().putExtra(MOD_NUMBER_KEY, 9));
        TextView title = main.findViewById(R.id.textView3);
        assertEquals(app.getString(R.string.text1, app.getString(R.string.addon1_title)), title.getText().toString());
    }

    @Test
    public void stepTwoAsksForARatingAndFallsBackToTheWebStore() {
        // Step 2 opens a rating dialog when it is created.
        Step2Activity step = start(Step2Activity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(step).getNextStartedActivity());

        // No app handles market:// here; only the web page resolves.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, so with checkActivities on, the market intent fails and the
        // screen falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        // A fresh screen gives a new dialog, because the first was dismissed.
        step = start(Step2Activity.class, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(web), shadowOf(step).getNextStartedActivity().getData());
    }

    @Test
    public void aboutAndPolicyScreens() {
        Step1Activity step = start(Step1Activity.class, null);
        assertEquals(AboutModActivity.class.getName(), click(step, R.id.about).getComponent().getClassName());
        assertEquals(PolicyActivity.class.getName(), click(step, R.id.policy).getComponent().getClassName());
        step.findViewById(R.id.back).performClick();
        // Back finishes each of these screens.
        assertTrue(step.isFinishing());

        AboutModActivity about = start(AboutModActivity.class, null);
        AdView banner = (AdView) ((ViewGroup) about.findViewById(R.id.adViewContainer)).getChildAt(0);
        // The About screen's banner uses its own ad unit id.
        assertEquals(AdsKt.AD_ID_BANNER_ABOUT, banner.getAdUnitId());
        assertEquals(PolicyActivity.class.getName(), click(about, R.id.policy).getComponent().getClassName());
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());

        PolicyActivity policy = start(PolicyActivity.class, null);
        policy.findViewById(R.id.back).performClick();
        assertTrue(policy.isFinishing());
    }
}
