/*
 * Checks which store link is opened for each device manufacturer. A test registers the view links
 * that resolve, calls runIntent on Market40549 or Market40550 with the application, then asserts
 * on the started activity's data or on the latest toast. Registrations accumulate within a test,
 * so a later call can see links registered earlier.
 */
package com.renvoria.rosommotaharika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // As on a device, a link that no activity takes can't be started.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Registers an activity for ACTION_VIEW with exactly this uri; only an intent with the same
     * action and data matches it.
     */
    private void resolves(String link)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    /**
     * Pops one started activity per call, so each result is consumed once; null means nothing was
     * started.
     */
    private String opened()
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void googlePlayOpensMarketLinkOrWebFallback()
    {
        resolves("market://details?id=com.renvoria.rosommotaharika");
        new Market40549().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.renvoria.rosommotaharika", intent.getDataString());
        // Starting an activity from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Only the web form of the developer page is registered, so the test expects the fallback.
        resolves("http://play.google.com/store/apps/developer?id=Renvoria");
        new Market40550().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Renvoria", opened());
    }

    @Test
    public void amazonDeviceOpensAmazonLinkOrShowsToast()
    {
        ShadowBuild.setManufacturer("amazon");
        resolves("amzn://apps/android?s=Renvoria");
        new Market40550().runIntent(app);
        assertEquals("amzn://apps/android?s=Renvoria", opened());

        // Neither amzn://apps/android?p=... nor its web link is taken.
        new Market40549().runIntent(app);
        // Nothing was registered for these links, so no activity is started and a toast is
        // expected instead.
        assertNull(opened());
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppStoreLauncher.extractAmazonId("collection?id=x"));
    }

    @Test
    public void samsungDeviceOpensStoreAppOnlyWhenItResolves()
    {
        ShadowBuild.setManufacturer("samsung");
        // With nothing registered, the expectation is neither an activity nor a toast, unlike the
        // Amazon case.
        new Market40549().runIntent(app);
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());

        resolves("samsungapps://ProductDetail/com.renvoria.rosommotaharika");
        new Market40549().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.renvoria.rosommotaharika", opened());
    }
}
