package net.rendavo.SaidAlKamali;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up the status of a live stream: for the stream's address it reads the page /7.html at the
 * same host and port. A page that cannot be had is reported with code -1, and one that cannot be
 * read with -3, both under the address given to execute; the callback then gets
 * StreamMetadata.empty().
 */
public class UrlResolveTask extends LoaderTask<String, StreamMetadata>
{
	public interface DownloadCallback
	{
		void onError(String url, int code);

		void onMetadata(StreamMetadata metadata);
	}

	private final DownloadCallback callback;
	private String url;
	private int error;

	public UrlResolveTask(DownloadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try
		{
			URL stream = new URL(url);
			URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
				.openConnection();
			// The server sends its status page to a browser and the stream itself to anything else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				for (String line; (line = reader.readLine()) != null; )
					page.append(line);
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			error = -1;
			return null;
		}
		try
		{
			// The line may come inside <html><body>.
			return new StreamMetadata(page.toString().replaceAll("<[^>]*>", ""));
		}
		catch (IllegalArgumentException e)
		{
			error = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (metadata == null)
		{
			callback.onError(url, error);
			metadata = StreamMetadata.empty();
		}
		callback.onMetadata(metadata);
	}
}
