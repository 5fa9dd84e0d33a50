/*
 * Unit-checks small helpers, each on its own: time formatting, feed date parsing, a repeating
 * timer on the main looper, and reading the play mode back from the settings screen.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	@Test
	public void formatsTimesAsTheScreensShowThem()
	{
		// A negative value and anything under one second both give 0:00. Minutes are not
		// zero-padded and the hour appears only from 3600 s up, so 3725000 ms, which is 1 h 2 min
		// 5 s, gives 1:02:05. formatSeconds takes seconds, so 1800 gives 30:00.
		assertEquals("0:00 0:00 1:05 59:59 1:02:05 30:00", TimeFormatter.formatMillis(-1) + " "
			+ TimeFormatter.formatMillis(999) + " " + TimeFormatter.formatMillis(65_000) + " "
			+ TimeFormatter.formatMillis(3_599_000) + " " + TimeFormatter.formatMillis(3_725_000) + " "
			+ TimeFormatter.formatSeconds(1800));
	}

	@Test
	public void parsesFeedDatesIsoDatesAndYears()
	{
		long expected = 1588672800000L; // 2020-05-05 10:00:00 UTC
		assertEquals(expected, DateParser.parse("Tue, 05 May 2020 10:00:00 GMT").getTime());
		// The same instant as the line above, written with a +0200 offset and a clock two hours
		// ahead.
		assertEquals(expected, DateParser.parse("5 May 2020 12:00:00 +0200").getTime());
		assertEquals(expected, DateParser.parse("2020-05-05T10:00:00Z").getTime());
		assertEquals(expected, DateParser.parse("2020-05-05T12:00:00.000+02:00").getTime());
		Calendar year = Calendar.getInstance();
		// A bare year parses. Only the year field is asserted, because the other fields depend on
		// the default time zone.
		year.setTime(DateParser.parse("2020"));
		assertEquals(2020, year.get(Calendar.YEAR));
		assertNull(DateParser.parse("soon"));
		// Trailing text after a valid year makes the parse return null, just as text with no date
		// does and null input does.
		assertNull(DateParser.parse("2020 and more"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void blinksOnceEachIntervalUntilStopped()
	{
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
		timer.start();
		// Starting twice still yields only 2 ticks in 1000 ms, and no tick is counted after stop.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks.get());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks.get());
	}

	@Test
	public void readsThePlayModeChosenOnTheSettingsScreen()
	{
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Before any choice is made the play mode reads STREAM. Setting the ListPreference value
		// to an enum name changes what getPlayMode reads.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));
		ListPreference playMode = (ListPreference) screen.findPreference("play_mode");
		playMode.setValue(PlayMode.DOWNLOAD.name());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
	}
}
