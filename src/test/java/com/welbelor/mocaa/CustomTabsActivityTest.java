/*
 * Robolectric tests of CustomTabsActivity handing the login page to a browser. Started with a URL
 * under kKEY_URL, it starts an activity whose data is that URL. Started by the app's customtabs
 * scheme, it starts an intent that the test hands to the waiting instance, which then ends. Every
 * controller is kept and destroyed after the test, and the @Before step leaves no custom tabs
 * service that can be bound.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {
    /**
     * Held so that closeStarted can destroy every activity a test started, finished or not.
     */
    private final List<ActivityController<CustomTabsActivity>> started = new ArrayList<>();

    @Before
    public void noCustomTabsService() {
        // no browser with a custom tabs service on this device
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }

    /** The first instance is the one that waits for the sign-in: each test's instances end with it. */
    @After
    public void closeStarted() {
        for (ActivityController<CustomTabsActivity> controller : started) {
            controller.destroy();
        }
    }

    private ActivityController<CustomTabsActivity> start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the browser launch during
        // start-up has happened when get() returns.
        ActivityController<CustomTabsActivity> controller = Robolectric.buildActivity(CustomTabsActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    @Test
    public void opensTheLoginPageInTheBrowser() {
        Intent start = new Intent().putExtra(CustomTabsActivity.kKEY_URL, "https://member.nimbus.example/login?state=s1");
        CustomTabsActivity activity = start(start).get();

        // Robolectric records started intents instead of launching them; getNextStartedActivity
        // takes the oldest recorded one.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Uri.parse("https://member.nimbus.example/login?state=s1"), opened.getData());
    }

    /** On a device whose browser is not Chrome, the page opens in that browser and the activity waits for the sign-in. */
    @Test
    public void opensTheLoginPageInTheDevicesBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Registers a browser that handles https views; with checkActivities(true), starting an
        // intent that no registered activity resolves fails, so the launch must reach an installed
        // browser.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CustomTabsActivity activity = start(new Intent().putExtra(CustomTabsActivity.kKEY_URL, "https://member.nimbus.example/login?state=s2")).get();

        // Still running, so this instance can receive the sign-in return.
        assertFalse(activity.isFinishing());
        assertEquals(Uri.parse("https://member.nimbus.example/login?state=s2"), Shadows.shadowOf(activity).getNextStartedActivity().getData());
    }

    /** The browser comes back to the app with no result in the address: the waiting instance ends cancelled. */
    @Test
    public void backWithoutAResultIsCancelled() {
        ActivityController<CustomTabsActivity> waiting = start(new Intent().putExtra(CustomTabsActivity.kKEY_URL, "https://member.nimbus.example/login?state=s3"));
        // A VIEW intent with the customtabs scheme and no query or fragment models the browser
        // coming back without a result.
        CustomTabsActivity back = start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.welbelor.mocaa.customtabs://mocaa"))).get();
        // Delivers the intent the returning instance started to the waiting one through
        // onNewIntent, between pause and resume as Android does.
        waiting.pause().newIntent(Shadows.shadowOf(back).getNextStartedActivity()).resume();

        assertTrue(waiting.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(waiting.get()).getResultCode());
    }
}
