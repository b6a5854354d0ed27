/*
 * Static entry point that holds the process-wide debug flag and forwards SDK initialization to
 * VAMPInitAdnetManager.
 */
package jp.obnotia.vamp;

import android.app.Activity;

public final class VAMP {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Read by RewardedAd.Builder at build time, so it must be set before an adapter is built to
     * affect that adapter.
     */
    private static boolean debugMode;

    public enum VAMPInitializeState {
        AUTO, ALL, WEIGHT, WIFIONLY
    }

    private VAMP() {
    }

    public static String SDKVersion() {
        return SDK_VERSION;
    }

    public static void setDebugMode(boolean debugMode) {
        VAMP.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void initializeAdnwSDK(Activity activity, String placementId) {
        VAMPInitAdnetManager.init(activity, placementId);
    }

    /**
     * state and durationSeconds are passed through unchanged.
     */
    public static void initializeAdnwSDK(Activity activity, String placementId, VAMPInitializeState state, int durationSeconds) {
        VAMPInitAdnetManager.initialize(activity, placementId, state, durationSeconds);
    }
}
