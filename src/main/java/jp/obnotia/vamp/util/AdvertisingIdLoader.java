/*
 * Fetches the advertising ID with an AsyncTask. The Google Play services call runs in
 * doInBackground because it may not be made on the main thread, and onPostExecute passes the
 * result to the listener.
 */
package jp.obnotia.vamp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Loads the advertising ID off the main thread and hands it on on the main thread, or null when
 * Google Play services can't give it.
 */
public final class AdvertisingIdLoader {
    public interface LoadListener {
        void onLoaded(@Nullable AdvertisingIdClient.Info info);
    }

    private AdvertisingIdLoader() {
    }

    /**
     * Each call starts a new task, so every call gets its own single callback.
     */
    public static void load(final Context context, final LoadListener listener) {
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                try {
                    // Any failure, checked or unchecked, becomes null, so the listener has to
                    // handle a missing ID.
                    return AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info info) {
                listener.onLoaded(info);
            }
        }.execute();
    }
}
