package net.rendavo.SaidAlKamali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote episode, given by its path or address. The tags go
 * to the callback; an address that cannot be read as audio runs failure instead.
 */
public class StreamInfoTask extends LoaderTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;
	private final Runnable failure;

	public StreamInfoTask(TrackInfoCallback callback, Runnable failure)
	{
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// This form takes an http(s) address as well as a file path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if (trackInfo != null)
			callback.onTrackInfo(trackInfo);
		else
			failure.run();
	}
}
