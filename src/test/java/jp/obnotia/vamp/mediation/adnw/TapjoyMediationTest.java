/*
 * Tests the Tapjoy adapter built through RewardedAd.Builder, recording every MediationResult its
 * listener receives. setUp clears Tapjoy's static key and consent fields and resets the
 * VAMPPrivacySettings state, since both live in static fields across builds. Assertions read the
 * listener's code sequence, and read Tapjoy's private fields through Fields.
 */
package jp.obnotia.vamp.mediation.adnw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.AdNetwork;
import jp.obnotia.vamp.Fields;
import jp.obnotia.vamp.MediationResult;
import jp.obnotia.vamp.VAMPPrivacySettings;

@RunWith(RobolectricTestRunner.class)
public class TapjoyMediationTest {
    private final List<MediationResult> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fields.set(Tapjoy.class, "sdkKey", null);
        Fields.set(Tapjoy.class, "userConsent", null);
        Fields.set(Tapjoy.class, "belowConsentAge", false);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        VAMPPrivacySettings.setCoppaChildDirected(false);
    }

    @Test
    public void loadsAndShowsARewardedAd() throws Exception {
        // A load yields 128 and readiness. A show adds 64, 4 and 8, and afterwards the ad is no
        // longer ready.
        RewardedAd ad = build("Tapjoy", "key", "video");
        ad.load();
        assertEquals(Arrays.asList(128), codes());
        assertTrue(ad.isReady());
        ad.show();
        assertEquals(Arrays.asList(128, 64, 4, 8), codes());
        assertFalse(ad.isReady());
    }

    @Test
    public void sendsConsentOnlyWhenKnownAndTheChildDirectedFlagAlways() throws Exception {
        // With UNKNOWN no consent value is passed, so userConsent stays null.
        build("Tapjoy", "key", "video").load();
        assertNull(tapjoy("userConsent"));
        assertEquals(false, tapjoy("belowConsentAge"));

        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.ACCEPTED);
        VAMPPrivacySettings.setCoppaChildDirected(true);
        // ACCEPTED becomes "1", and the child-directed flag becomes belowConsentAge true.
        build("Tapjoy", "key", "video").load();
        assertEquals("1", tapjoy("userConsent"));
        assertEquals(true, tapjoy("belowConsentAge"));

        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.DENIED);
        build("Tapjoy", "key", "video").load();
        assertEquals("0", tapjoy("userConsent"));
    }

    @Test
    public void aContentRequestFailureGives256WithItsCodeAndMessage() throws Exception {
        // An empty placement name fails the content request. The result is a single 256 whose
        // detail message joins the code and text as "(-2)No placement name".
        build("Tapjoy", "key", "").load();
        assertEquals(Arrays.asList(256), codes());
        assertEquals("(-2)No placement name", results.get(0).getErrorDetail().getMessage());
    }

    @Test
    public void aConnectFailureAllowsAFewRetriesThenGives256() throws Exception {
        // An empty key makes the connect fail. The first three loads give 16 and the fourth gives
        // 256.
        RewardedAd ad = build("Tapjoy", "", "video");
        for (int i = 0; i < 4; i++) {
            ad.load();
        }
        assertEquals(Arrays.asList(16, 16, 16, 256), codes());
    }

    @Test
    public void callbacksForAnotherPlacementAreIgnored() throws Exception {
        RewardedAd ad = build("Tapjoy", "key", "video");
        ad.load();
        // Drops the 128 from the first load so that only the callbacks below count.
        results.clear();
        // Reads the adapter's own placement and the listener registered on it, so that listener
        // can be called directly.
        TJPlacement own = (TJPlacement) Fields.get(TapjoyMediation.class, ad, "placement");
        TJPlacementListener listener = (TJPlacementListener) Fields.get(TJPlacement.class, own, "listener");
        TJPlacement other = Tapjoy.getLimitedPlacement("other", null);
        // Callbacks naming another placement must produce no result.
        listener.onContentReady(other);
        listener.onContentDismiss(other);
        assertTrue(results.isEmpty());
        listener.onContentReady(own);
        assertEquals(Arrays.asList(128), codes());
    }

    @Test
    public void aNetworkWithoutAnAdapterCannotBeBuilt() {
        // Builder turns the failed lookup of jp.obnotia.vamp.mediation.adnw.MissingMediation into
        // BuildErrorException.
        assertThrows(RewardedAd.BuildErrorException.class, () -> build("Missing", "key", "video"));
    }

    private RewardedAd build(String name, String key, String placement) throws Exception {
        // Only name, key and params.placement are set, so weight falls back to 0.
        JSONObject network = new JSONObject().put("name", name).put("key", key)
                .put("params", new JSONObject().put("placement", placement));
        RewardedAd ad = new RewardedAd.Builder(activity, new AdNetwork(network)).build();
        // Set after build, so any result produced during build isn't recorded.
        ad.setListener(results::add);
        return ad;
    }

    private List<Integer> codes() {
        return results.stream().map(MediationResult::getCode).collect(Collectors.toList());
    }

    private static Object tapjoy(String field) throws Exception {
        return Fields.get(Tapjoy.class, null, field);
    }
}
