package net.rendavo.SaidAlKamali;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER until the playback service is written (issue 3).
public class AudioService extends Service
{
	public enum PlayerState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	static void onPlaylistExpanded(Playlist original)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
