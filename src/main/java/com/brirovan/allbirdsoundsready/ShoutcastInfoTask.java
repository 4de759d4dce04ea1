package com.brirovan.allbirdsoundsready;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status page 7.html from the SHOUTcast server of a live stream: the stream URL's
 * scheme, host and port with the path "/7.html". Its body, possibly inside
 * &lt;html&gt;&lt;body&gt;, is one line "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title", where only the title may contain commas.
 * Example: "3,1,10,100,2,128,Song, Part 2".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
	public ShoutcastInfoTask(AsyncTaskListener listener)
	{
		super(listener);
	}

	@Override
	protected Object read(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try
		{
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast 1 servers answer browsers with the page and everyone else with the
			// stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + page);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();

			return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** Throws IOException when the text is not a 7.html line. */
	private static ShoutcastInfo parse(String page) throws IOException
	{
		String line = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		if (start != -1)
		{
			start += "<body>".length();
			int end = lower.indexOf("</body>", start);
			line = page.substring(start, (end != -1) ? end : page.length());
		}

		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7)
			throw new IOException("Not a status line: " + line);

		try
		{
			return new ShoutcastInfo(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Not a status line: " + line, e);
		}
	}
}
