/*
 * Checks that the sign-in and pay callback activities are declared and exported, reachable by an
 * explicit intent to this app's package, and close at once with a cancelled result.
 * assertReturnsAndCloses first resolves the intent through the manifest. It then creates the
 * activity and reads its finishing state and result code.
 */
package com.landeria.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.landeria.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    /** WeChat's explicit intent resolves through the manifest; the activity starts and closes. */
    private static void assertReturnsAndCloses(Class<? extends Activity> type) {
        Intent intent = new Intent().setComponent(new ComponentName(BuildConfig.APPLICATION_ID, type.getName()));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(type.getName(), info.activityInfo.name);
        // Without exported, an intent from another app could not reach the activity.
        assertTrue(info.activityInfo.exported);

        // Only create is run, because the base classes set the result and call finish in onCreate.
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInReturnStartsAndCloses() {
        assertReturnsAndCloses(WXEntryActivity.class);
    }

    @Test
    public void payReturnStartsAndCloses() {
        assertReturnsAndCloses(WXPayEntryActivity.class);
    }
}
