package net.rendavo.SaidAlKamali;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A STAND-IN for the ad service, which is not part of this project: no ad shows, and a launch
 * handed to it runs at once.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	/** Would load a banner into layout; shows nothing. */
	public static void load(Activity activity, LinearLayout layout)
	{
	}

	/** Would show an interstitial first; starts the launch at once. */
	public static void showInterstitial(Activity activity, IntentLauncher launcher)
	{
		launcher.run();
	}

	/** Would make the next interstitial ready; does nothing. */
	public static void resume()
	{
	}
}
