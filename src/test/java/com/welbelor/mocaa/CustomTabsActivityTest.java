package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {
    @Test
    public void opensTheLoginPageInTheBrowser() {
        // no browser with a custom tabs service on this device
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Intent start = new Intent().putExtra(CustomTabsActivity.kKEY_URL, "https://member.nimbus.example/login?state=s1");
        CustomTabsActivity activity = Robolectric.buildActivity(CustomTabsActivity.class, start).setup().get();

        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Uri.parse("https://member.nimbus.example/login?state=s1"), opened.getData());
    }
}
