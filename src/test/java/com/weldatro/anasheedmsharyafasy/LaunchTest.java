/*
 * Checks the screen as the launcher first opens the app, before any recorded start intent is
 * delivered, and the format of clock labels. Each test starts with Host.reset so services and
 * static state from an earlier test do not carry over.
 */
package com.weldatro.anasheedmsharyafasy;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void launchShowsTitleAndIdleControls() {
        // Host.open sets up the activity with both services bound but skips Host.run, so nothing
        // has played and the controls are idle.
        Audio627107 activity = Host.open(Host.launchIntent()).get();

        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timesPassAnHourAsHoursMinutesAndSeconds() {
        // 3599999 ms is one ms short of an hour and shows 59:59. From 3600000 an hours field
        // appears, and 36065000 ms is 10 h 1 min 5 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:05", TimeFormatter.format(36065000));
    }

    private static String text(Audio627107 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
