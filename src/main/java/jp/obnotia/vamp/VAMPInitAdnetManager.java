/*
 * Starts a one-time, timer-driven initialization of ad network SDKs for a placement. initialize
 * first checks user consent. It then loads the advertising ID, measures the screen, builds a
 * request URL and sends it. A mediation response that carries ads starts a Timer that runs
 * ADNWInitTask at a fixed period. Each tick is posted to a Handler and initializes at most one
 * network from the response, resuming where the previous tick stopped, until the list runs out,
 * the activity is gone, or the resolved state stops it after the first network.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.mediation.adnw.RewardedAd;
import jp.obnotia.vamp.network.NetworkUtil;
import jp.obnotia.vamp.util.AdvertisingIdLoader;
import jp.obnotia.vamp.util.HttpRequest;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.NetworkType;

class VAMPInitAdnetManager extends VAMPManager{
    /**
     * Holds the fixed-rate timer; the previous value is passed to AdNetwork.resetTimer before the
     * new timer is stored here.
     */
    Timer initTimer = null;
    /**
     * Set by the consent check and read when building the request: true sends DENIED, false sends
     * UNKNOWN.
     */
    static boolean consentRequired;
    /**
     * Set on the first initialize call and never reset here, so every later call returns at once,
     * whatever activity, placement or state it passes.
     */
    private static boolean initStarted;

    private VAMPInitAdnetManager(Activity activity) {
        super(activity, null);
    }

    /**
     * Uses AUTO with 20 seconds, which already lies inside the 4 to 60 second clamp applied later.
     */
    static void init(final Activity activity, final String placementId) {
        initialize(activity, placementId, VAMP.VAMPInitializeState.AUTO, 20);
    }
    static void initialize(final Activity activity, final String placementId, final VAMP.VAMPInitializeState state, int durationSeconds) {
        if (initStarted) {
            return;
        }
        initStarted = true;

        VAMPPrivacySettings.checkUserConsent(new VAMPPrivacySettings.UserConsentListener() {
            @Override
            public final void onRequired(boolean required) {
                consentRequired = required;
                final VAMPInitAdnetManager manager = new VAMPInitAdnetManager(activity);
                manager.setPlacementId(placementId);

                // NOTE: timerInterval
                // Min: 4 seconds
                // Max: 60 seconds
                int timerInterval = Math.min(Math.max(4, durationSeconds), 60);
                // Example of the clamp: durationSeconds 2 becomes 4 and 4000 ms, and 90 becomes 60
                // and 60000 ms; multiplying by 1000L does the product in long arithmetic.
                final long durationMs = timerInterval * 1000L;

                // When checkParameters rejects the activity or placement, nothing further runs: no
                // advertising ID load and no request.
                if (!manager.checkParameters(manager.activity, manager.placementId)) {
                    return;
                }

                AdvertisingIdLoader.load(manager.activity, new AdvertisingIdLoader.LoadListener() {
                    @Override
                    public void onLoaded(@Nullable AdvertisingIdClient.Info info) {
                        Logger.debug("Start requestAd."
                                + " (state:" + state.toString()
                                + ", duration:" + durationMs + "msec"
                                + ")");

                        int width = 0;
                        int height = 0;
                        String orientationStr = "";
                        // Without an activity, width and height stay 0 and orientation stays
                        // empty; an orientation that is neither landscape nor portrait also leaves
                        // the string empty.
                        if (manager.activity != null) {
                            Resources resources = manager.activity.getResources();

                            // Get width and height
                            DisplayMetrics metrics = resources.getDisplayMetrics();
                            // Converts pixels to density-independent units rounded to nearest:
                            // 1080 px at density 2.625 is 411.43, and adding 0.5 before truncation
                            // gives 411.
                            width = (int) ((metrics.widthPixels / metrics.density) + 0.5f);
                            height = (int) ((metrics.heightPixels / metrics.density) + 0.5f);

                            // Get orientation
                            int orientation = resources.getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                orientationStr = "landscape";
                            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                orientationStr = "portrait";
                            }
                        }

                        String requestUrl;
                        try {
                            VAMPPrivacySettings.ConsentStatus consentStatus = consentRequired
                                    ? VAMPPrivacySettings.ConsentStatus.DENIED
                                    : VAMPPrivacySettings.ConsentStatus.UNKNOWN;
                            requestUrl = AdNetwork.createRequestUrl(
                                    manager.activity,
                                    manager.placementId,
                                    null,
                                    null,
                                    true,
                                    consentStatus,
                                    VAMPPrivacySettings.isCoppaChildDirected(),
                                    width, height,
                                    orientationStr);
                        } catch (Exception ex) {
                            Logger.exception("Failed to create request.", ex);
                            // A failure while building the URL ends the attempt after logging, and
                            // initStarted stays true, so a later initialize call cannot retry.
                            return;
                        }

                        HttpRequest request = new HttpRequest(requestUrl, new HttpRequest.ResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String body) {
                                Logger.debug("HTTP request succeeded.");
                                MediationResponse response = new MediationResponse(AdNetwork.parseResponse(body));
                                // Non-mediation and NoAd responses both return before any timer is
                                // created, so no network is initialized.
                                if (response.isNotMediation()) {
                                    Logger.warn("Received response is not mediation."
                                            + " [PlacementId:" + manager.placementId + "]");
                                    return;
                                }

                                if (response.isNoAd()) {
                                    Logger.debug("Received NoAd.");
                                    return;
                                }

                                // Running adnw initialize task with interval
                                manager.initTimer = AdNetwork.resetTimer(manager.initTimer);
                                // A delay of 0 runs the first tick at once, then one tick every
                                // durationMs until the task cancels itself.
                                manager.initTimer.scheduleAtFixedRate(
                                        new ADNWInitTask(manager.activity, response, state),
                                        0, durationMs);
                            }

                            @Override
                            public void onError(Exception ex, int statusCode, String body) {
                                Logger.error("HTTP request failed.");
                            }

                            @Override
                            public void onCancelled() {
                                // Do nothing.
                            }
                        });

                        // Execute HTTP request
                        AdNetwork.executeRequest(request);
                    }
                });
            }
        });
    }

    /**
     * Timer ticks run on the timer thread, so run only posts the real work to the handler.
     */
    static class ADNWInitTask extends TimerTask {
        private WeakReference<Activity> activityRef;
        /**
         * Kept across ticks so each tick resumes after the last network tried.
         */
        private int nextIndex = 0;
        private MediationResponse response;
        private VAMP.VAMPInitializeState initState;
        /**
         * new Handler() binds to the looper of the thread that constructs the task, which is the
         * thread delivering onSuccess.
         */
        private Handler handler = new Handler();

        ADNWInitTask(Activity activity, MediationResponse response, VAMP.VAMPInitializeState state) {
            activityRef = new WeakReference<>(activity);
            this.response = response;

            // AUTO becomes ALL on Wi-Fi and WEIGHT otherwise. WIFIONLY becomes ALL on Wi-Fi and
            // otherwise stays WIFIONLY, which makes the first tick log and cancel. WEIGHT and ALL
            // pass through unchanged. Wi-Fi is checked once here, not on each tick.
            if (state == VAMP.VAMPInitializeState.AUTO) {
                if (!isWifiConnected(activity)) {
                    state = VAMP.VAMPInitializeState.WEIGHT;
                } else {
                    state = VAMP.VAMPInitializeState.ALL;
                }
            } else if (state == VAMP.VAMPInitializeState.WIFIONLY){
                if (isWifiConnected(activity)) {
                    state = VAMP.VAMPInitializeState.ALL;
                }
            }

            initState = state;
        }

        private static boolean isWifiConnected(Activity activity) {
            NetworkType networkType = NetworkUtil.getNetworkType(activity);

            return (networkType == NetworkType.WIFI);
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = activityRef.get();
                    // A missing response or a collected activity skips to the final cancel, which
                    // ends the schedule.
                    if ((response != null) && (activity != null) ) {
                        if (initState == VAMP.VAMPInitializeState.WIFIONLY) {
                            Logger.debug("[WIFIONLY] Canceled."
                                    + " Current network isn't Wi-Fi.");
                        } else {
                            ArrayList<AdNetwork> rewardedAds = response.getAdNetworks();

                            if (initState == VAMP.VAMPInitializeState.WEIGHT) {
                                // Sorts the networks by weight, highest first, on every tick
                                // before they are indexed.
                                Collections.sort(rewardedAds, new Comparator<AdNetwork>() {
                                    @Override
                                    public int compare(AdNetwork o1, AdNetwork o2) {
                                        return o1.getWeight() <= o2.getWeight() ? 1 : -1;
                                    }
                                });
                            }

                            // Initialize RewardedAd
                            int adCount = rewardedAds.size();
                            // Networks that fail to build or cannot initialize are skipped within
                            // the same tick, because nextIndex has already moved past them.
                            for (int i = nextIndex; i < adCount; i++) {
                                AdNetwork ad = rewardedAds.get(nextIndex);
                                nextIndex++;

                                RewardedAd rewardedAd;
                                try {
                                    RewardedAd.Builder builder = new RewardedAd.Builder(
                                            activityRef.get(), ad);
                                    rewardedAd = builder.build();
                                } catch (RewardedAd.BuildErrorException ex) {
                                    Logger.warn(ex.getMessage());
                                    continue;
                                }

                                if (rewardedAd.canInitialize()) {
                                    Logger.debug("Start to initialize " + rewardedAd.getAdNetworkName() + ".");

                                    // The tick returns after one initialize. In ALL mode the timer
                                    // keeps running, so the next tick takes the next network.
                                    // WEIGHT cancels, so only the first initializable network
                                    // after sorting is initialized.
                                    rewardedAd.initialize();
                                    if (initState != VAMP.VAMPInitializeState.ALL) {
                                        cancel();
                                    }
                                    return;
                                } else {
                                   Logger.debug("Not supported to initialize " + rewardedAd.getAdNetworkName() + ".");
                                }
                            }
                        }
                    }
                    // Reached when nothing is left to initialize or the task cannot proceed;
                    // cancel stops further ticks of this task.
                    cancel();
                }
            });
        }
    }
}
