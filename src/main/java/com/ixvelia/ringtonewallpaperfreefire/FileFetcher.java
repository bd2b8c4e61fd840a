/*
 * Downloads one URL into a file in a single blocking call. The response is checked for a 2xx
 * status and for a refused content type before the file is opened. The body is then copied buffer
 * by buffer; the callback is told the running byte count and can stop the copy. Nested finally
 * blocks close both streams, delete the file unless the end of stream was reached, and always
 * disconnect.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
public class FileFetcher
{
    /**
     * Sized and told the progress of one fetch. onProgress returns true to stop the fetch; the
     * partial file is then deleted.
     */
    public interface DownloadCallback
    {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * An HTTP error status, or a response whose type is in unacceptableMimeTypes, throws an
     * IOException before the file is touched. A fetch that fails or is stopped part way leaves
     * no file behind.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, DownloadCallback listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            // A null or empty header leaves the connection's default Accept.
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null)
            {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // getContentLength() gives -1 when the server sends no length, and the callback
            // receives that value as is.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try
            {
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener.onProgress(progress))
                        break;
                }
                // count is -1 only when the stream ended; a break from onProgress leaves it
                // positive, so the file is deleted.
                complete = (count == -1);
            } finally
            {
                out.close();
                in.close();
                if (!complete)
                    toFile.delete();
            }
        } finally
        {
            connection.disconnect();
        }
    }
}
