/*
 * Adapts the Tapjoy SDK to the RewardedAd contract entirely through reflection, so nothing here
 * refers to Tapjoy types at compile time, and isSdkAvailable probes the needed classes up front.
 * loadAd or startLoad calls connect, which passes the activity and privacy settings, then either
 * starts a limited connect or, when already connected, requests content for one lazily created
 * placement cached in the placement field. Tapjoy callbacks reach three InvocationHandler classes
 * through createProxy; each handler filters events by placement name and turns them into
 * MediationResult codes through notifyResult. showAd attaches the video listener and shows the
 * cached placement, so a load must run first.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.obnotia.vamp.MediationResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.internal.ErrorDetail;
import jp.obnotia.vamp.util.Logger;

import org.json.JSONObject;

public class TapjoyMediation extends RewardedAd {

    /**
     * Trimmed in initialize and passed to limitedConnect as the app key.
     */
    private String sdkKey;
    /**
     * Trimmed value of the "placement" parameter; listener events whose placement name differs
     * from it are ignored.
     */
    private String placementName;

    /**
     * Cached TJPlacement, created once by getPlacement and reused for every later request,
     * readiness check and show.
     */
    private Object placement;

    @Override
    final void initialize(String key, JSONObject parameters) {
        sdkKey = key;
        placementName = parameters.optString("placement");

        // sdkKey is whatever the caller passed and may be null, hence the guard before trim.
        if (sdkKey != null) {
            sdkKey = sdkKey.trim();
        }
        if (placementName != null) {
            placementName = placementName.trim();
        }

        // getSdkVersion swallows reflection failures, so this log line cannot throw even when
        // Tapjoy is absent.
        Logger.debug("Tapjoy SDK ver." + getSdkVersion());
    }

    @Override
    final boolean isSdkAvailable() {
        // Every class the adapter reaches by reflection is probed; the first one that cannot be
        // loaded makes the SDK count as unavailable.
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TJError");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    final boolean isOsSupported() {
        // ICE_CREAM_SANDWICH is API level 14, so devices below that are rejected.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    final void loadAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Loading is asynchronous: connect only starts the work, and the outcome arrives later
        // through the listener proxies.
        connect();
    }

    @Override
    final boolean startLoad() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        connect();
        // Returns true as soon as connect is issued; a failed connection or request is reported
        // afterwards through notifyResult, not through this value.
        return true;
    }

    @Override
    final boolean isAdReady() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Three checks in order: the limited connection, isContentAvailable, then isContentReady.
        // Because isContentAvailable goes through getPlacement, this call can create the placement
        // as a side effect.
        if (isLimitedConnected() && isContentAvailable()) {
            Object placement = getPlacement();
            boolean contentReady;
            if (placement != null) {
                Class TJPlacement = Class.forName("com.tapjoy.TJPlacement");
                contentReady = (boolean)TJPlacement.getMethod("isContentReady").invoke(placement);
            } else {
                Logger.debug("current placement is null.");
                contentReady = false;
            }
            return contentReady;
        }
        return false;
    }

    @Override
    final void showAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class TJPlacement = Class.forName("com.tapjoy.TJPlacement");
        Class TJPlacementVideoListener = Class.forName("com.tapjoy.TJPlacementVideoListener");
        // The video listener is set right before showContent so start, complete and error events
        // of this show reach TJPlacementVideoListenerHandler. The placement field is used
        // directly, so getPlacement must have filled it during loading.
        TJPlacement.getMethod("setVideoListener", TJPlacementVideoListener).invoke(placement,
                createProxy(TJPlacementVideoListener, new TJPlacementVideoListenerHandler()));
        TJPlacement.getMethod("showContent").invoke(placement);
    }

    @Override
    final void release() {

    }

    // Tapjoy向けのconnect処理。
    private void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class Tapjoy = Class.forName("com.tapjoy.Tapjoy");
        // The activity is set on every connect, before any consent or connect call.
        Tapjoy.getMethod("setActivity", Activity.class).invoke(null, activity);
        // Consent is sent only when its status is known: ACCEPTED maps to "1" and any other known
        // status to "0".
        if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
            try {
                Tapjoy.getMethod("setUserConsent", String.class).invoke(null, VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED ? "1" : "0");
            } catch (Exception e) {
                Logger.warn(formatLog(e.getMessage(), (Object[]) null));
            }
        }
        try {
            // The COPPA flag is sent on every connect regardless of consent status, with the same
            // log-and-continue handling.
            Tapjoy.getMethod("belowConsentAge", boolean.class).invoke(null, VAMPPrivacySettings.isCoppaChildDirected());
        } catch (Exception e) {
            Logger.warn(formatLog(e.getMessage(), (Object[]) null));
        }

        // When already connected no new connect is made; content is requested only if the
        // placement has none available yet, so a repeat load after content arrived sends no
        // request.
        if (isLimitedConnected()) {
            if (!isContentAvailable()) {
                requestContent();
            }
        } else {
            Class TJConnectListener = Class.forName("com.tapjoy.TJConnectListener");

            if (debugEnabled) {
                // Debug mode is only ever switched on here, never explicitly off.
                Tapjoy.getMethod("setDebugEnabled", boolean.class).invoke(null, debugEnabled);
            }

            // The listener's onConnectSuccess calls requestContent, so on success both branches
            // end in a content request.
            Tapjoy.getMethod("limitedConnect", Context.class, String.class, TJConnectListener)
                    .invoke(null, activity, sdkKey, createProxy(TJConnectListener, new TJConnectListenerHandler()));
        }
    }

    /**
     * Static because it reads Tapjoy's global connection state rather than any field of this
     * adapter.
     */
    private static boolean isLimitedConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class Tapjoy = Class.forName("com.tapjoy.Tapjoy");
        return (boolean)Tapjoy.getMethod("isLimitedConnected").invoke(null);
    }

    private boolean isContentAvailable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Goes through getPlacement, so it creates and caches the placement on first use.
        Object placement = getPlacement();

        if (placement != null) {
            Class TJPlacement = Class.forName("com.tapjoy.TJPlacement");
            return (boolean)TJPlacement.getMethod("isContentAvailable").invoke(placement);
        }
        Logger.debug("current placement is null.");
        return false;
    }

    private Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class Tapjoy = Class.forName("com.tapjoy.Tapjoy");

        // Created only once; later calls return the cached object even if placementName changed,
        // and the TJPlacementListenerHandler proxy given here receives all request and content
        // events for it.
        if (placement == null) {
            Class TJPlacementListener = Class.forName("com.tapjoy.TJPlacementListener");
            placement = Tapjoy.getMethod("getLimitedPlacement", String.class, TJPlacementListener)
                    .invoke(null, placementName, createProxy(TJPlacementListener, new TJPlacementListenerHandler()));

            Class TJPlacement = Class.forName("com.tapjoy.TJPlacement");
            // Mediation name and adapter version, the latter taken from VAMP.SDKVersion, are set
            // once, right after creation.
            TJPlacement.getMethod("setMediationName", String.class).invoke(placement, "ad-generation");
            TJPlacement.getMethod("setAdapterVersion", String.class).invoke(placement, VAMP.SDKVersion());
        }

        return placement;
    }

    private void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (getPlacement() != null) {
            Class TJPlacement = Class.forName("com.tapjoy.TJPlacement");
            // Requests through the field that getPlacement has just filled; results come back
            // through onRequestSuccess, onRequestFailure and onContentReady.
            TJPlacement.getMethod("requestContent").invoke(placement);
        } else {
            Logger.error("request error. placement is null.", null);
        }
    }

    @Override
    public final String getAdNetworkName() {
        return "Tapjoy";
    }

    @Override
    public final String getSdkVersion() {
        String version = "";
        // Any reflection failure leaves the initial value in place, so this method never throws.
        try {
            version = (String)Class.forName("com.tapjoy.Tapjoy").getMethod("getVersion").invoke(null);
        }
        catch ( Exception e ) {
        }
        return version;
    }

    @Override
    public final boolean isEnabled() {
        // Returns true unconditionally; nothing in this adapter switches it off.
        return true;
    }

    // Connect
    class TJConnectListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Only the method name is inspected; any other listener method is just logged and
            // returns null.
            String mName = method.getName();
            Logger.debug(formatLog(String.format("%s called.", mName), args));

            switch (mName) {
                case "onConnectSuccess":
                    requestContent();
                    break;
                case "onConnectFailure":
                    // Example: if shouldRetry returns true the result code is 16, otherwise 256;
                    // the error is ADNETWORK_ERROR either way.
                    int ecode = shouldRetry() ? 16 : 256;
                    VAMPError error = VAMPError.ADNETWORK_ERROR;
                    reportError(mName, error, "", "");
                    notifyResult(new MediationResult(ecode, "Tapjoy", error));
                    break;
            }
            return null;
        }

    }

    // PlacementListener
    class TJPlacementListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            String mName = method.getName();
            Logger.debug(formatLog(String.format("%s called.", mName), args));

            switch (mName) {
                case "onRequestSuccess":
                    try {
                        // Each event first compares the placement's name with placementName, so
                        // callbacks for other placements are dropped; a reflection failure is
                        // logged and also drops the event.
                        Object pSuccess = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pSuccess);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    // A successful request with no content becomes NO_ADSTOCK with code 256; when
                    // content is available nothing is sent yet, and success is reported later by
                    // onContentReady.
                    if (!isContentAvailable()) {
                        reportError(mName, VAMPError.NO_ADSTOCK, "", "isContentAvailable is false.");
                        notifyResult(new MediationResult(256, "Tapjoy", VAMPError.NO_ADSTOCK));
                    }
                    break;
                case "onRequestFailure":
                    String message = "";
                    // Defaults kept when args[1] fails the TJError class check or its fields
                    // cannot be read.
                    int code = 0;

                    try {
                        Object pFailure = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pFailure);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }

                    try {
                        Class TJError = Class.forName("com.tapjoy.TJError");
                        Object error = args[1];

                        if (error.getClass().isAssignableFrom(TJError)) {
                            // code and message are read as public fields by reflection.
                            Field codeField = TJError.getField("code");
                            Field messageField = TJError.getField("message");

                            code = codeField.getInt(error);
                            message = (String) messageField.get(error);
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                    }

                    Logger.debug("Tapjoy error code:" + code + " error message:" + message);

                    reportError(mName, VAMPError.ADNETWORK_ERROR, String.valueOf(code), message);

                    // Example: Tapjoy error code 5 with message "timeout" gives the detail
                    // "(5)timeout".
                    notifyResult(new MediationResult(256, "Tapjoy", VAMPError.ADNETWORK_ERROR, new ErrorDetail().withMessage("(" + code + ")" + message)));
                    break;
                case "onContentReady":
                    try {
                        Object pReady = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pReady);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    // Content ready for this placement is reported with code 128.
                    notifyResult(new MediationResult(128, "Tapjoy"));
                    break;
                case "onContentShow":
                    break;
                case "onContentDismiss":
                    try {
                        Object pDismiss = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pDismiss);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    // Dismissal of this placement is reported with code 8.
                    notifyResult(new MediationResult(8, "Tapjoy"));
                    break;
                // Purchase and reward requests are ignored here; completion is reported from the
                // video listener's onVideoComplete.
                case "onPurchaseRequest":
                    break;
                case "onRewardRequest":
                    break;
                default:
                    break;
            }
            return null;
        }

    }

    // Video
    class TJPlacementVideoListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String mName = method.getName();
            Logger.debug(formatLog(String.format("%s called.", mName), args));

            switch (mName) {
                case "onVideoStart":
                    try {
                        Object pStart = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pStart);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    // startPending makes this one-shot: it is cleared before notifying, so further
                    // onVideoStart calls send nothing while it stays false.
                    if (!startPending) {
                        break;
                    }
                    startPending = false;
                    notifyResult(new MediationResult(64, "Tapjoy"));
                    break;
                case "onVideoComplete":
                    try {
                        Object pComplete = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pComplete);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    // Same one-shot guard for completion through completePending, reported as code
                    // 4.
                    if (!completePending) {
                        break;
                    }
                    completePending = false;
                    notifyResult(new MediationResult(4, "Tapjoy"));
                    break;
                case "onVideoError":
                    try {
                        Object pError = args[0];
                        String pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(pError);
                        if(!pName.equals(placementName)) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.warn(formatLog(e.getMessage(), (Object[]) null));
                        break;
                    }
                    VAMPError error = VAMPError.ADNETWORK_ERROR;
                    // The second argument is taken as the error message string and passed to
                    // reportError.
                    String errorMessage = (String) args[1];
                    reportError(mName, error, "", errorMessage);
                    // Starts at 256 and becomes 16 only when shouldRetry returns true.
                    int ecode = 256;
                    if (shouldRetry()) { // 一定回数のリトライを実施する場合
                        ecode = 16;
                    }
                    notifyResult(new MediationResult(ecode, "Tapjoy", error));
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
