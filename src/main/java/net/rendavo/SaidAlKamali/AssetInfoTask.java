package net.rendavo.SaidAlKamali;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor the screen opened. The tags
 * go to the callback; a file that cannot be read as audio runs failure instead.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;
	private final Runnable failure;

	public AssetInfoTask(TrackInfoCallback callback, Runnable failure)
	{
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
				files[0].close();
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
