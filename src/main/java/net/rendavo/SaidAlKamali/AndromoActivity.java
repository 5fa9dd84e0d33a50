package net.rendavo.SaidAlKamali;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. The screen sets its layout in the setContentView() hook, which onCreate
 * calls; the theme's action bar serves as the toolbar, and shows Up when the screen's parent is
 * reachable.
 */
public class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen has a parent to go Up to: only a detail screen has one. */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String themeName)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			AndromoActivity screen = (AndromoActivity) activity;
			return screen.isDetailActivity() && screen.getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled())
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/** Sets the screen's layout. */
	protected void setContentView()
	{
	}

	protected void setToolbarTitle(int stringRes)
	{
		setTitle(stringRes);
	}

	/** Called by a screen's onCreateOptionsMenu(Menu) after it has inflated its own items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
			return onSupportNavigateUp();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Colours for the screen taken from its toolbar, -1 for none. This app extracts none, so the
	 * screens keep the colours of their theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	/** For loading ads after the screen has started; the ad stand-in loads none. */
	public void onDelayedAdLoad()
	{
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return "";
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}
}
