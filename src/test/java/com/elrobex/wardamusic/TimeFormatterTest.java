/*
 * Checks TimeFormatter.format on millisecond counts: minutes and seconds until an hour, hours in
 * front from an hour on.
 */
package com.elrobex.wardamusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndAddsHoursOnlyFromOneHour() {
        // Leftover milliseconds are dropped, so 999 gives 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // 3600000 is exactly one hour, the first value to show an hours field; 36061000 is 10
        // hours, 1 minute and 1 second.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:01", TimeFormatter.format(36061000));
    }
}
