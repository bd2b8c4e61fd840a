/*
 * Fetches a stream server's status page and turns it into a StreamInfo. doInBackground derives the
 * page URL from the stream URL, downloads the body as UTF-8 with ten-second timeouts and passes it
 * to parse. parse cuts out the text between <body> and </body> and reads the seven fields. Every
 * failure, from a network error to a malformed page, ends as null.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's /7.html page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A page that cannot be read gives no result.
 */
public class StreamInfoTask extends MetadataTask<String>
{
    public StreamInfoTask(Callback callback)
    {
        super(callback);
    }

    public StreamInfoTask(TaskListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            // The page sits at the root of the stream's server: "http://host:8000/live" gives
            // "http://host:8000/7.html".
            URL streamUrl = new URL(urls[0]);
            // A URL without a port gives getPort() -1, which the URL constructor treats as the
            // protocol's default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers send the page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Any answer other than 200, such as a 404 from a server without the page, gives
                // null before a body is read.
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * The song title is the last field and may hold commas itself. Anything else than six numbers
     * and a title gives null.
     */
    static StreamInfo parse(String page)
    {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // end < start also covers a missing </body> (-1) after a found <body>.
        if ((start < 0) || (end < start))
        {
            return null;
        }
        // The split limit of 7 stops after six commas, so "5,1,10,100,4,128,Song, Live" gives the
        // title "Song, Live"; a body with fewer than six commas yields fewer than seven fields.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // The title keeps its spacing; only the numbers are trimmed.
            info.streamTitle = fields[6];
            return info;
        } catch (NumberFormatException e)
        {
            return null;
        }
    }
}
