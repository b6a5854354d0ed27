/*
 * Classifies the current connection. No manager, no active network or a disconnected one gives
 * NONE. TYPE_WIFI gives WIFI, and any other connected type gives MOBILE.
 */
package jp.obnotia.vamp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.obnotia.vamp.util.NetworkType;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static NetworkType getNetworkType(Context context) {
        // VAMPInitAdnetManagerTest's connect() sets the active network this reads.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }
}
