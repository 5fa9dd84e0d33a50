package net.rendavo.SaidAlKamali;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Finds the app's screens by their index in R.array.activity_000_classes.
 */
public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/** The index of context's own class, or -1. */
	public static int getActivityIndex(Context context)
	{
		return getActivityIndex(context, context.getClass().getName());
	}

	/** The index of the class named className, or -1. */
	public static int getActivityIndex(Context context, String className)
	{
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/** The title of the screen at index, or the app's name when there is none; never null. */
	public static String getTitleFor(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classes.length)
		{
			try
			{
				return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
					.loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
