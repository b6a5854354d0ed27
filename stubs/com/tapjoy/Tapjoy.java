// Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy), which can't be had here: only the members the
// Tapjoy adapter calls. Connecting succeeds with any non-empty SDK key and fails with an empty one.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public final class Tapjoy {
    private static Activity activity;
    private static String userConsent;
    private static boolean belowConsentAge;
    private static boolean debugEnabled;
    private static String sdkKey;

    private Tapjoy() {
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static void setUserConsent(String value) {
        userConsent = value;
    }

    public static void belowConsentAge(boolean isBelowConsentAge) {
        belowConsentAge = isBelowConsentAge;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Here the result is decided at once from the key alone; the SDK connects over the network and
     * calls back later.
     */
    public static boolean limitedConnect(Context context, String key, TJConnectListener listener) {
        sdkKey = key;
        if (isLimitedConnected()) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
        return isLimitedConnected();
    }

    public static boolean isLimitedConnected() {
        return sdkKey != null && !sdkKey.isEmpty();
    }

    public static TJPlacement getLimitedPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    /**
     * This is a fixed value here; the SDK returns its own version string.
     */
    public static String getVersion() {
        return "stub";
    }
}
