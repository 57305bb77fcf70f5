package br.com.lanlelio.smartcanvas.helpers;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateHelperTest {

    @Test
    public void formatsServerMillisInTheGivenZone() {
        Locale.setDefault(Locale.US);
        // An event's "eventStartTime" as the server sends it: 2016-06-09T16:00:00Z.
        long start = 1465488000000L;
        TimeZone pacific = TimeZone.getTimeZone("America/Los_Angeles");

        assertEquals("Jun 9, 2016", DateHelper.formatDate(start, DateFormat.MEDIUM, pacific));
        assertEquals("9:00 AM", DateHelper.formatTime(DateHelper.toDate(start), DateFormat.SHORT, pacific));
        // 01:00 UTC on the 10th is still the 9th in California.
        long late = start + 9 * 3600000L;
        assertEquals("6/10/16", DateHelper.formatDate(late, DateFormat.SHORT, TimeZone.getTimeZone("UTC")));
        assertEquals("6/9/16", DateHelper.formatDate(late, DateFormat.SHORT, pacific));
    }
}
