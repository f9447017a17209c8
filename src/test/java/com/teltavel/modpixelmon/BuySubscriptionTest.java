/*
 * Checks BuySubscriptionActivity when no store app is available, so product details never arrive.
 * Each of the three exits gets a fresh screen, because every click finishes the one it is on. The
 * test then checks that no subscription was recorded.
 */
package com.teltavel.modpixelmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** This machine has no store app: no price, and every way out returns to the add-on list. */
    @Test
    public void withoutTheStoreEachButtonReturnsToTheAddOnList() {
        // Try, the cancel button and the cancel text are each tried on a new screen.
        for (int button : new int[]{R.id.tryButton, R.id.cancel, R.id.tvCancel}) {
            BuySubscriptionActivity screen = Robolectric.buildActivity(BuySubscriptionActivity.class).setup().get();
            // The price description stays empty because no product details arrive.
            assertEquals("", ((TextView) screen.findViewById(R.id.description1)).getText().toString());
            // Cleared so that the latest toast can only come from this click.
            ShadowToast.reset();

            screen.findViewById(button).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(ChooseModActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(screen.isFinishing());
            // Only Try shows sub_error; both cancel exits show no toast.
            assertEquals(button == R.id.tryButton ? app.getString(R.string.sub_error) : null,
                    ShadowToast.getTextOfLatestToast());
        }
        // No exit stores a subscription.
        assertFalse(SubscriptionState.INSTANCE.isSubscribed(app));
    }
}
