/*
 * Uploads a payload to the sync endpoint on a background thread and reports success as a boolean.
 * doInBackground compresses the payload with gzip in memory and POSTs it with sync headers,
 * including an upload-location record. The upload counts as successful only when the response has
 * an Nrt-Parameters header and a status below 400. onPostExecute then hands the result to the
 * listener on the main thread.
 */
package app.sync;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import session.AppSettings;

public class UploadTask extends AsyncTask<Void, Void, Boolean>
{
    private UploadCallback listener;
    private String payload;

    public UploadTask(String payload, UploadCallback listener)
    {
        this.listener = listener;
        this.payload = payload;
    }

    private String getSyncUrl()
    {
        // The URL is taken from the current server setting when the task runs, not when it is
        // created.
        return ServerUrls.buildSyncUrl(AppSettings.getServerAddress());
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        // WARNING: Does not support timeouts.
        try
        {
            URL url = new URL(getSyncUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/octet");
            urlConnection.setRequestProperty("Nrt-Sync-Version", "01");
            urlConnection.setRequestProperty("X-Sync-Compression", "ZIP");
            // The record is URL-encoded as UTF-8, so its separator characters are percent-escaped
            // to fit in a header value.
            urlConnection.setRequestProperty("Nrt-Parameters", URLEncoder.encode(SyncLogFormatter.uploadLocationLog(), "utf-8"));
            urlConnection.setRequestMethod("POST");

            try
            {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setChunkedStreamingMode(0);

                String jsonString = payload;

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);

                gzipOutputStream.write(jsonString.getBytes("MacRoman"));
                // Closing the gzip stream writes its trailer. Reading the buffer before this would
                // give an incomplete archive, which is then copied out in 2048-byte blocks.
                gzipOutputStream.close();
                byte[] byteStr = baos.toByteArray();

                BufferedInputStream bin = new BufferedInputStream(new ByteArrayInputStream(byteStr));

                int bytesRead;
                byte[] buffer = new byte[2048];
                while ((bytesRead = bin.read(buffer)) > 0)
                    out.write(buffer, 0, bytesRead);

                out.close();

                // Reading a header sends the request and waits for the response. A reply without
                // Nrt-Parameters counts as a failure even when its status is 2xx.
                if (urlConnection.getHeaderField("Nrt-Parameters") == null)
                    return Boolean.FALSE;

                int responseCode = urlConnection.getResponseCode();
                // Any status below 400 counts as success, such as 200 or 204, while 401 or 500
                // fail.
                boolean responseSuccessful = responseCode < 400;

                if (!responseSuccessful)
                    return Boolean.FALSE;
            }
            catch (Exception e)
            {
                // Any exception, such as an I/O failure, becomes false and does not reach the
                // caller.
                return Boolean.FALSE;
            }
            finally
            {
                urlConnection.disconnect();
            }
        }
        catch (Exception e)
        {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
            listener.onComplete(success);
    }
}
