/*
 * Runs two small screens built on AndromoActivity under Robolectric: a list screen, and a detail
 * screen that differs from it only by reporting itself as a detail activity. The one test tells
 * the package manager that the list screen is the detail screen's parent. It then checks that Up
 * is shown and handled on the detail screen and not on the list screen.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
	public static class ListScreen extends AndromoActivity
	{
		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray()
		{
			// Names the list screen as the only parent class, and the detail screen inherits this.
			return new String[] {ListScreen.class.getName()};
		}

		@Override
		protected boolean isParentReachable()
		{
			return new ParentChecker().isReachable(this, "material");
		}
	}

	public static class DetailScreen extends ListScreen
	{
		@Override
		protected boolean isDetailActivity()
		{
			return true;
		}
	}

	/** The base sets the screen's layout; only a detail screen shows Up, and Up goes to its parent. */
	@Test
	public void upLeadsFromDetailToItsParent()
	{
		// Registers the detail screen with the list screen as its parent, so the last assertion
		// can find a parent to navigate up to.
		ActivityInfo info = new ActivityInfo();
		info.name = DetailScreen.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		info.parentActivityName = ListScreen.class.getName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

		ListScreen list = Robolectric.buildActivity(ListScreen.class).setup().get();
		assertNotNull(list.findViewById(R.id.recycler));
		assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Home is not handled on a screen that is not a detail screen, so the call returns false.
		assertFalse(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		DetailScreen detail = Robolectric.buildActivity(DetailScreen.class).setup().get();
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// True only when the parent that the manifest names was found and navigated up to.
		assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
	}
}
