package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: the play mode, stream or download first.
 */
public class PodcastPreferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/** The play mode chosen here, read anew on each call; STREAM until one is chosen. */
	public static PlayMode getPlayMode(Context context)
	{
		return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("play_mode", PlayMode.STREAM.name()));
	}
}
