/*
 * Checks, under Robolectric, that a DQ8StartProgress run on the UI thread puts one ProgressBar
 * into the UnityPlayer and shows it. It then checks that DQ8StopProgress hides the bar with GONE,
 * and that a second start shows the same bar again instead of adding another.
 */
package com.valvirio.android_googleplay.dq8j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loading spinner over the UnityPlayer. */
@RunWith(RobolectricTestRunner.class)
public class DQ8ProgressTest {

    @Test
    public void startAddsAndShowsTheSpinnerStopHidesItAndAnotherStartReusesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);
        // The spinner is reachable only through the player's private field J, so it is read by
        // reflection; renaming that field makes getDeclaredField throw.
        Field j = UnityPlayer.class.getDeclaredField("J");
        j.setAccessible(true);

        // The test thread is the main thread here, so runOnUiThread runs each Runnable at once and
        // the assertions that follow see its effect without idling the looper.
        activity.runOnUiThread(new DQ8StartProgress(player));
        ProgressBar spinner = (ProgressBar) j.get(player);
        assertEquals(1, player.getChildCount());
        assertSame(spinner, player.getChildAt(0));
        assertEquals(View.VISIBLE, spinner.getVisibility());

        activity.runOnUiThread(new DQ8StopProgress(player));
        assertEquals(View.GONE, spinner.getVisibility());

        activity.runOnUiThread(new DQ8StartProgress(player));
        assertSame(spinner, j.get(player));
        assertEquals(1, player.getChildCount());
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }
}
