package network;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.wallpaper.core.SlotStore;

/**
 * Downloads from the content server over HttpURLConnection: the model list and the character files.
 */
public abstract class FileDownloader {
    /**
     * Called on the downloading thread, after every block written.
     */
    public interface ProgressListener {
        /**
         * @param current the bytes received so far
         * @param total the length the server announced, or -1
         */
        void onProgress(long current, long total);
    }

    /**
     * Downloads and parses a JSON array, e.g. models.json.
     * @throws IOException when the server does not answer 200 OK
     */
    public static JSONArray downloadJsonArray(URL url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode sends the request, so a connection failure surfaces here as an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is held in memory and decoded as UTF-8 before parsing.
                return new JSONArray(new String(SlotStore.readAllBytesAndroidStyle(in), "UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads {@code url} into {@code file}, reporting the progress after each block.
     * @return false when the server does not answer 200 OK (no file is written)
     * @throws IOException when the transfer breaks; the partial file is deleted
     */
    public static boolean download(URL url, File file, ProgressListener progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and the value is passed on to the
            // listener unchanged.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            // The file is opened only after a 200, so any other status leaves an existing file
            // untouched.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    progress.onProgress(current, total);
                }
            } catch (IOException ex) {
                // The stream is closed before the delete so the file is no longer held open.
                // Closing it again in finally has no effect.
                out.close();
                file.delete();
                throw ex;
            } finally {
                in.close();
                out.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
