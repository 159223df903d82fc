/*
 * Tests the trampoline CustomTabsActivity built from createStartIntent. It should start the
 * wrapped auth intent exactly once, finish on the resume that follows the user's return, finish
 * without restarting when recreated, and finish when nothing can handle the intent.
 */
package com.brarotec.oauth.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brarotec.oauth.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {
    /**
     * Only the data of this plain VIEW intent is compared, against what the trampoline starts.
     */
    private final Intent authIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example.com/auth"));

    private ActivityController<CustomTabsActivity> start() {
        Intent startIntent = CustomTabsActivity.createStartIntent(RuntimeEnvironment.getApplication(), authIntent);
        return Robolectric.buildActivity(CustomTabsActivity.class, startIntent).setup();
    }

    @Test
    public void startsAuthIntentOnceAndFinishesWhenUserIsBack() {
        ActivityController<CustomTabsActivity> controller = start();
        // Robolectric records started activities in order. The first one should carry the auth
        // URL.
        assertEquals(authIntent.getData(), UnityHost.nextStartedActivity().getData());
        assertFalse(controller.get().isFinishing());

        // The pause and second resume model the user going to the browser and coming back. That
        // return is what finishes the activity.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertNull(UnityHost.nextStartedActivity());
    }

    @Test
    public void recreatedActivityFinishesWithoutStartingAgain() {
        ActivityController<CustomTabsActivity> controller = start();
        // Drains the first start, so the null check below sees only starts made after recreation.
        UnityHost.nextStartedActivity();

        controller.recreate();
        assertTrue(controller.get().isFinishing());
        assertNull(UnityHost.nextStartedActivity());
    }

    @Test
    public void finishesWhenNoActivityHandlesTheIntent() {
        // Makes Robolectric's startActivity throw ActivityNotFoundException when no activity
        // resolves the intent. No browser is installed here, so the auth intent resolves to
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<CustomTabsActivity> controller = start();
        assertTrue(controller.get().isFinishing());
    }
}
