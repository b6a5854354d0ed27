/*
 * Tests SDK initialization against an AdServer serving two placements: "p1" with NETWORKS and
 * "plain" with mediation false. End-to-end tests call VAMP.initializeAdnwSDK and pump the main
 * looper until a log line or Tapjoy state appears. Mode tests build an ADNWInitTask directly and
 * run it one tick at a time. Results are read from ShadowLog messages under Logger.TAG and from
 * Tapjoy's private sdkKey. setUp clears sdkKey and VAMPInitAdnetManager.initStarted so each test
 * may start initialization again.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tapjoy.Tapjoy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import adserver.AdServer;
import jp.obnotia.vamp.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class VAMPInitAdnetManagerTest {
    /**
     * Order and weights drive the mode tests. "light" (weight 1) comes first. "NoAdapter" (weight
     * 20) is the heaviest but has no adapter class. "heavy" (weight 9) is the heaviest entry that
     * can be built.
     */
    private static final String NETWORKS = "{\"mediation\":true,\"adnws\":["
            + "{\"name\":\"Tapjoy\",\"key\":\"light\",\"weight\":1,\"params\":{\"placement\":\"p\"}},"
            + "{\"name\":\"NoAdapter\",\"key\":\"x\",\"weight\":20},"
            + "{\"name\":\"Tapjoy\",\"key\":\"heavy\",\"weight\":9,\"params\":{\"placement\":\"p\"}}]}";

    /**
     * Only holds the tasks from task() so that cancel() has a schedule to report on; tearDown
     * cancels it.
     */
    private final Timer timer = new Timer();
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fields.set(VAMPInitAdnetManager.class, "initStarted", false);
        Fields.set(Tapjoy.class, "sdkKey", null);
        server = new AdServer(new JSONObject("{\"p1\":" + NETWORKS + ",\"plain\":{\"mediation\":false}}"));
        System.setProperty(AdNetwork.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        timer.cancel();
        server.stop();
    }

    @Test
    public void initializesThePlacementsTapjoyNetwork() throws Exception {
        // The key must end as "heavy", the weight 9 Tapjoy entry.
        VAMP.initializeAdnwSDK(activity, "p1");
        idleUntil(Tapjoy::isLimitedConnected);
        assertEquals("heavy", tapjoyKey());
    }

    @Test
    public void stopsOnNotMediationNoAdAndHttpError() throws Exception {
        VAMP.initializeAdnwSDK(activity, "plain");
        idleUntil(() -> logged("Received response is not mediation."));
        assertTrue(logged("Received response is not mediation."));

        // Each step resets initStarted, because otherwise the previous start would make the next
        // call do nothing.
        Fields.set(VAMPInitAdnetManager.class, "initStarted", false);
        // "unknown" isn't among the server's placements and leads to the NoAd log.
        VAMP.initializeAdnwSDK(activity, "unknown");
        idleUntil(() -> logged("Received NoAd."));
        assertTrue(logged("Received NoAd."));

        Fields.set(VAMPInitAdnetManager.class, "initStarted", false);
        // A path the server doesn't serve makes the request fail over HTTP, and Tapjoy then stays
        // unconnected.
        System.setProperty(AdNetwork.SERVER_URL_PROPERTY, server.url().replace("/ad", "/missing"));
        VAMP.initializeAdnwSDK(activity, "p1");
        idleUntil(() -> logged("HTTP request failed."));
        assertTrue(logged("HTTP request failed."));
        assertFalse(Tapjoy.isLimitedConnected());
    }

    @Test
    public void anEmptyPlacementIdRequestsNothingAndUsesUpTheOnlyStart() throws Exception {
        // The empty id fails the parameter check yet still uses up the start, so the p1 call that
        // follows is ignored too.
        VAMP.initializeAdnwSDK(activity, "");
        VAMP.initializeAdnwSDK(activity, "p1");
        // The condition is never true, so this just idles for one second to give any request time
        // to happen.
        idleUntil(() -> false, 1000);
        assertTrue(logged("PlacementId is empty."));
        assertFalse(logged("Start requestAd."));
        assertFalse(Tapjoy.isLimitedConnected());
    }

    @Test
    public void allModeInitializesOneMoreNetworkEachTickSkippingNetworksWithoutAdapter() throws Exception {
        // Tick 1 starts "light", the first entry. Tick 2 skips NoAdapter and starts "heavy". Tick
        // 3 finds nothing left and cancels the task.
        TimerTask task = task(VAMP.VAMPInitializeState.ALL);
        tick(task);
        assertEquals(1, started());
        assertEquals("light", tapjoyKey());
        tick(task);
        assertEquals(2, started());
        tick(task);
        assertEquals(2, started());
        // The task was scheduled an hour ahead, so cancel() returns false only because the task
        // already cancelled itself.
        assertFalse("cancelled once the list ran out", task.cancel());
    }

    @Test
    public void weightModeInitializesTheHeaviestInitializableNetworkThenStops() throws Exception {
        // One tick starts the weight 9 entry, and the task cancels itself after that single start.
        TimerTask task = task(VAMP.VAMPInitializeState.WEIGHT);
        tick(task);
        assertEquals(1, started());
        assertEquals("heavy", tapjoyKey());
        assertFalse(task.cancel());
    }

    @Test
    public void wifiOnlyModeIsCancelledOffWifi() throws Exception {
        // Without a Wi-Fi network set by connect(), the task cancels without starting anything.
        TimerTask task = task(VAMP.VAMPInitializeState.WIFIONLY);
        tick(task);
        assertEquals(0, started());
        assertFalse(task.cancel());
    }

    @Test
    public void autoModeIsAllOnWifiAndWeightOffWifi() throws Exception {
        // On Wi-Fi, AUTO behaves like ALL: the first tick starts "light" and the task stays
        // scheduled.
        connect(ConnectivityManager.TYPE_WIFI);
        TimerTask task = task(VAMP.VAMPInitializeState.AUTO);
        tick(task);
        assertEquals("light", tapjoyKey());
        assertTrue("still scheduled for the next network", task.cancel());

        // Cleared so that the key set during the mobile run can be told apart.
        Fields.set(Tapjoy.class, "sdkKey", null);
        // On mobile, AUTO behaves like WEIGHT: "heavy" is started and the task cancels itself.
        connect(ConnectivityManager.TYPE_MOBILE);
        task = task(VAMP.VAMPInitializeState.AUTO);
        tick(task);
        assertEquals("heavy", tapjoyKey());
        assertFalse(task.cancel());
    }

    private void connect(int networkType) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network of the given type is what NetworkUtil.getNetworkType reads from
        // the ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    private TimerTask task(VAMP.VAMPInitializeState state) throws Exception {
        // Built from NETWORKS directly, so no HTTP request is involved.
        TimerTask task = new VAMPInitAdnetManager.ADNWInitTask(activity, new MediationResponse(new JSONObject(NETWORKS)), state);
        // Scheduled far ahead, so that cancel() tells whether the task has cancelled itself.
        timer.schedule(task, 3600000);
        return task;
    }

    private static void tick(TimerTask task) {
        // Runs the task on the test thread, then idles the main looper so that work it posted
        // there completes before the asserts.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object tapjoyKey() throws Exception {
        return Fields.get(Tapjoy.class, null, "sdkKey");
    }

    private static long started() {
        // Counts every network start logged so far in this test.
        return ShadowLog.getLogsForTag(Logger.TAG).stream().filter(item -> item.msg.startsWith("Start to initialize")).count();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(item -> item.msg.startsWith(message));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10000);
    }

    /**
     * Returns on timeout without failing; callers assert afterwards.
     */
    private static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
