/*
 * Checks how VpnActivity acts on the consent answer when launched with tor_dns false: which
 * service it starts and what result it returns.
 */
package com.lanrivio.anonify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest
{
    private ShadowActivity consent(int answer)
    {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), VpnActivity.class).putExtra("tor_dns", false);
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(VpnActivity.class, launch).create().get());
        // Answers the activity that VpnActivity started during create with the given result code.
        activity.receiveResult(activity.getNextStartedActivity(), answer, null);
        return activity;
    }

    @Test
    public void consentGivenStartsTheProxyServiceWithTheExtras()
    {
        ShadowActivity activity = consent(Activity.RESULT_OK);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.lanrivio.orxy/.OrxyService", started.getComponent().flattenToShortString());
        // The default of true means a dropped extra would fail the check, so this proves that
        // tor_dns false was passed on.
        assertEquals(false, started.getBooleanExtra("tor_dns", true));
        assertEquals(Activity.RESULT_OK, activity.getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void consentRefusedStartsNothing()
    {
        ShadowActivity activity = consent(Activity.RESULT_CANCELED);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A refusal is reported as 3, not as RESULT_CANCELED, which is 0 and is also the default
        // here.
        assertEquals(3, activity.getResultIntent().getIntExtra("result", 0));
    }
}
