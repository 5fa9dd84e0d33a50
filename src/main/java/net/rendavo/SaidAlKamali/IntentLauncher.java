package net.rendavo.SaidAlKamali;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when it runs; AdLoader runs it once its ad is done.
 */
public class IntentLauncher implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public IntentLauncher(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
