/*
 * Performs one GET with HttpURLConnection in doInBackground, storing the status, body and any
 * IOException in fields. onPostExecute then chooses between onSuccess and onError. AsyncTask makes
 * the fields written on the background thread visible to onPostExecute, and one instance can be
 * executed only once.
 */
package jp.obnotia.vamp.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request run off the main thread; its listener is called on the main thread.
 */
public class HttpRequest extends AsyncTask<Void, Void, Void> {
    public interface ResponseListener {
        void onSuccess(int statusCode, String body);

        void onError(Exception ex, int statusCode, String body);

        void onCancelled();
    }

    private final String url;
    private final ResponseListener listener;
    private int statusCode;
    private String body;
    private Exception exception;

    public HttpRequest(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            statusCode = connection.getResponseCode();
            // Below 400 the normal stream is read, otherwise the error stream, so an error body
            // still reaches onError.
            body = read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException ex) {
            // If getResponseCode threw, statusCode stays 0 and body stays null.
            exception = ex;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, which becomes an empty body.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded as UTF-8 only at the end, so a multi-byte
            // character split across 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only a 2xx status without an exception succeeds. For example, 204 succeeds, while 302,
        // 404 or a failed connection with status 0 go to onError.
        if (exception == null && statusCode / 100 == 2) {
            listener.onSuccess(statusCode, body);
        } else {
            listener.onError(exception, statusCode, body);
        }
    }

    @Override
    protected void onCancelled() {
        // Called instead of onPostExecute after the task is cancelled.
        listener.onCancelled();
    }
}
