package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme that an attribute of the current theme names.
 */
public final class ThemeAttributes
{
	private ThemeAttributes()
	{
	}

	/** The style resource that attr holds in context's theme, or 0 when it holds none. */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int style)
	{
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's android:textColorPrimary, or 0 when it has none. */
	public static int getPrimaryTextColor(Context context)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
