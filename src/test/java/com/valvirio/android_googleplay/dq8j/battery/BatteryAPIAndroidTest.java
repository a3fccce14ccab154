/*
 * Feeds ACTION_BATTERY_CHANGED broadcasts to a registered BatteryAPIAndroid and checks its static
 * getters. Level must be EXTRA_LEVEL over EXTRA_SCALE. Status must be 1 while charging, 0 for
 * discharging, full or not charging, and -1 for unknown. UnRegist must stop later broadcasts from
 * changing the values.
 */
package com.valvirio.android_googleplay.dq8j.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Battery level and charging state follow the battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAPIAndroidTest {
    Activity activity;

    /**
     * Sends one battery broadcast and idles the main looper so the registered receiver runs before
     * the getters are read.
     */
    void battery(int level, int scale, int status) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void levelAndStatusFollowTheBroadcasts() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryAPIAndroid.Regist(activity);
        battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(0.45f, BatteryAPIAndroid.GetBatteryLevel(), 1e-6);
        assertEquals(1, BatteryAPIAndroid.GetBatteryStatus());
        int[] notCharging = {BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_NOT_CHARGING};
        for (int status : notCharging) {
            // Each round first sets charging, so every listed status is seen to turn 1 into 0
            // rather than keep an earlier 0.
            battery(1, 2, BatteryManager.BATTERY_STATUS_CHARGING);
            battery(30, 60, status);
            assertEquals(0, BatteryAPIAndroid.GetBatteryStatus());
        }
        // The expected 0.5 is the 30 of 60 left by the last round, so a zero scale must leave the
        // level unchanged while status becomes -1.
        battery(10, 0, BatteryManager.BATTERY_STATUS_UNKNOWN);
        assertEquals(0.5f, BatteryAPIAndroid.GetBatteryLevel(), 1e-6);
        assertEquals(-1, BatteryAPIAndroid.GetBatteryStatus());

        BatteryAPIAndroid.UnRegist(activity);
        // Once unregistered, the 99 of 100 broadcast must leave the level at 0.5.
        battery(99, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(0.5f, BatteryAPIAndroid.GetBatteryLevel(), 1e-6);
    }
}
