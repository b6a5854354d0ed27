/*
 * Drives the library end to end under Robolectric. It reads placement definitions from
 * example/placements.json, serves them through AdServer and points the library at that server
 * through a system property before any request is made. It then initializes the chosen placement's
 * networks and waits for Tapjoy to connect. For each Tapjoy entry it builds an adapter, loads it
 * and shows it. Every wait goes through idleUntil, which pumps the main looper so that callbacks
 * posted there run while the test thread polls.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapjoy.Tapjoy;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;
import jp.obnotia.vamp.AdNetwork;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;

/**
 * Runs the library under Robolectric as the host, against the ad server stand-in:
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false [-Dplacement=example]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the library's Logger lines, to the console.
        ShadowLog.stream = System.out;
        JSONObject placements = new JSONObject(new String(Files.readAllBytes(Paths.get("example/placements.json")), "UTF-8"));
        AdServer server = new AdServer(placements);
        // Must be set before initializeAdnwSDK, because AdNetwork.createRequestUrl reads this
        // property on every request.
        System.setProperty(AdNetwork.SERVER_URL_PROPERTY, server.url());
        String placementId = System.getProperty("placement", "example");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Initialize the placement's ad networks.
        VAMP.initializeAdnwSDK(activity, placementId);
        idleUntil(Tapjoy::isLimitedConnected);
        System.out.println("Tapjoy initialized: " + Tapjoy.isLimitedConnected());

        // Load and show a rewarded ad through the Tapjoy adapter.
        JSONObject placement = placements.optJSONObject(placementId);
        // An unknown placement gives an empty array, so the loop does nothing and only the
        // initialization above runs.
        JSONArray adnws = placement != null ? placement.getJSONArray("adnws") : new JSONArray();
        for (int i = 0; i < adnws.length(); i++) {
            if (!"Tapjoy".equals(adnws.getJSONObject(i).optString("name"))) {
                continue;
            }
            // Filled by the listener on the main looper and polled by the idleUntil conditions
            // below.
            final List<Integer> codes = new ArrayList<>();
            RewardedAd ad = new RewardedAd.Builder(activity, new AdNetwork(adnws.getJSONObject(i))).build();
            ad.setListener(result -> {
                codes.add(result.getCode());
                System.out.println("Result " + result.getCode() + " from " + result.getAdNetworkName()
                        + (result.getErrorDetail() != null ? " " + result.getErrorDetail().getMessage() : ""));
            });
            ad.load();
            // TapjoyMediationTest sees 128 after a successful load and 256 after a failed one, so
            // either code ends the wait.
            idleUntil(() -> codes.contains(128) || codes.contains(256));
            System.out.println("isReady: " + ad.isReady());
            ad.show();
            // In TapjoyMediationTest's sequence 128, 64, 4, 8, a successful show ends with 8.
            idleUntil(() -> codes.contains(8) || codes.contains(256));
        }
        server.stop();
    }

    /**
     * Polls done for up to 10 s, idling the main looper and sleeping 20 ms between checks so
     * background work can progress. On timeout it returns silently and the caller goes on.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
