/*
 * Base of the ad network adapters. Builder finds the adapter class by network name, instantiates
 * it reflectively, hands it the activity and debug flag, and calls the abstract initialize(key,
 * parameters). The public load, isReady, show and initialize wrap the abstract SDK calls and turn
 * any Exception into a log line and, where a value is returned, false. Adapters report through
 * notifyResult, which drops results until setListener is called, so the listener should be set
 * right after build.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jp.obnotia.vamp.AdNetwork;
import jp.obnotia.vamp.MediationResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.util.Logger;

/**
 * The base of every ad network adapter. An adapter is named after its network,
 * jp.obnotia.vamp.mediation.adnw.&lt;name&gt;Mediation, and is built by {@link Builder}.
 */
public abstract class RewardedAd {
    /**
     * Limits shouldRetry to true for the first three calls.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Set by Builder.build before initialize(key, parameters) runs.
     */
    Activity activity;
    boolean debugEnabled;
    /**
     * show sets both to true before showAd runs. They stay true if showAd throws, since nothing in
     * this class resets them.
     */
    boolean startPending;
    boolean completePending;
    /**
     * Only shouldRetry touches it and it is never reset, so the retry budget lasts for the whole
     * adapter instance.
     */
    private int retryCount;
    private Listener listener;

    /** Receives each result of the adapter. */
    public interface Listener {
        void onResult(MediationResult result);
    }

    abstract void initialize(String key, JSONObject parameters);

    abstract boolean isSdkAvailable();

    abstract boolean isOsSupported();

    abstract void loadAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    abstract boolean startLoad() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    abstract boolean isAdReady() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    abstract void showAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    abstract void release();

    public abstract String getAdNetworkName();

    public abstract String getSdkVersion();

    public abstract boolean isEnabled();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean canInitialize() {
        return isEnabled() && isSdkAvailable() && isOsSupported();
    }

    /**
     * Calls loadAd, unlike the abstract initialize(key, parameters) that Builder calls.
     */
    public void initialize() {
        try {
            loadAd();
        } catch (Exception ex) {
            Logger.exception(formatLog("initialize failed."), ex);
        }
    }

    public boolean load() {
        try {
            return startLoad();
        } catch (Exception ex) {
            Logger.exception(formatLog("load failed."), ex);
            return false;
        }
    }

    public boolean isReady() {
        try {
            return isAdReady();
        } catch (Exception ex) {
            Logger.exception(formatLog("isReady failed."), ex);
            return false;
        }
    }

    /**
     * The pending flags are raised first, so they are already true while showAd and anything it
     * triggers run.
     */
    public void show() {
        startPending = true;
        completePending = true;
        try {
            showAd();
        } catch (Exception ex) {
            Logger.exception(formatLog("show failed."), ex);
        }
    }

    /**
     * Example: with network name Tapjoy, formatLog("load failed.", 1, "a") gives "[Tapjoy] load
     * failed. [1, a]". With no args nothing is appended.
     */
    String formatLog(String message, Object... args) {
        String log = "[" + getAdNetworkName() + "] " + message;
        if (args != null && args.length > 0) {
            log += " " + Arrays.toString(args);
        }
        return log;
    }

    /**
     * The proxy implements only type, which must be an interface, and sends every call to handler.
     */
    static Object createProxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * The comparison happens before the increment. Calls that see 0, 1 and 2 return true, the
     * fourth call sees 3 and returns false, and so does every later call.
     */
    boolean shouldRetry() {
        return retryCount++ < MAX_RETRY_COUNT;
    }

    /**
     * Only logs; sending a result to the listener is left to notifyResult.
     */
    void reportError(String method, VAMPError error, String code, String message) {
        Logger.error(formatLog(method + " " + error + " code:" + code + " message:" + message));
    }

    void notifyResult(MediationResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final AdNetwork adNetwork;

        public Builder(Activity activity, AdNetwork adNetwork) {
            this.activity = activity;
            this.adNetwork = adNetwork;
        }

        /**
         * Example: name "Tapjoy" loads jp.obnotia.vamp.mediation.adnw.TapjoyMediation. Any of
         * these becomes a BuildErrorException: a class that can't be found, one that can't be
         * instantiated, or one that isn't a RewardedAd.
         */
        public RewardedAd build() throws BuildErrorException {
            String className = "jp.obnotia.vamp.mediation.adnw." + adNetwork.getName() + "Mediation";
            RewardedAd rewardedAd;
            try {
                rewardedAd = (RewardedAd) Class.forName(className).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ex) {
                throw new BuildErrorException("No adapter for " + adNetwork.getName() + " (" + className + ").");
            }
            // Set before initialize(key, parameters) so the adapter can already use them there.
            rewardedAd.activity = activity;
            rewardedAd.debugEnabled = VAMP.isDebugMode();
            rewardedAd.initialize(adNetwork.getKey(), adNetwork.getParameters());
            return rewardedAd;
        }
    }

    public static class BuildErrorException extends Exception {
        BuildErrorException(String message) {
            super(message);
        }
    }
}
