/*
 * Each fetch opens the source on a new thread and posts its outcome to the main looper, so the
 * listener always runs on the UI thread. reportStatus posts before fetch posts the result, and
 * both go to the same queue, so a failing fetch reaches the listener as onStatusChanged first and
 * onFetchResult(null) second.
 */
package com.BrimeVik.Joyce;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an episode's source over HTTP, asking for Shoutcast metadata, on a thread of its own,
 * and reports to its Listener on the UI thread: a bad status first when the source cannot be
 * had, then the result (null in that case).
 */
final class ShoutcastMetadataFetcher
{
	/** The server answered with a status other than 2xx. */
	static final int STATUS_BAD_RESPONSE = -1;
	/** The server could not be reached or read. */
	static final int STATUS_UNREACHABLE = -3;

	interface Listener
	{
		/** metadata is null when the source could not be fetched. */
		void onFetchResult(ShoutcastMetadata metadata);

		void onStatusChanged(String message, int status);
	}

	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	ShoutcastMetadataFetcher(final Listener listener)
	{
		this.listener = listener;
	}

	void fetch(final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final ShoutcastMetadata metadata = read(url);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onFetchResult(metadata);
					}
				});
			}
		}).start();
	}

	private ShoutcastMetadata read(final String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Asks a Shoutcast server for stream metadata; connecting and reading each get a
			// 15-second limit.
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Redirects within the same protocol are followed here, which is why the final URL is
			// read from the connection.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				// A 404, for example, reports "404 Not Found" with STATUS_BAD_RESPONSE.
				reportStatus(code + " " + connection.getResponseMessage(), STATUS_BAD_RESPONSE);
				return null;
			}
			// The URL answered, after any redirect, is the one whose tags are read.
			return new ShoutcastMetadata(connection.getURL().toString());
		}
		catch (IOException | ClassCastException e)
		{
			// ClassCastException covers URLs whose connection is not HTTP, such as file URLs; a
			// null message becomes the text "null".
			reportStatus(String.valueOf(e.getMessage()), STATUS_UNREACHABLE);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void reportStatus(final String message, final int status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStatusChanged(message, status);
			}
		});
	}
}
