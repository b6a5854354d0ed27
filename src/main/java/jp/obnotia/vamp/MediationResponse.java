/*
 * Wraps a parsed ad server body as a mediation flag plus a list of AdNetwork entries. A null
 * object is accepted and reads as not mediation with no networks.
 */
package jp.obnotia.vamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad server's answer for a placement, for example
 * {"mediation":true,"adnws":[{"name":"Tapjoy","key":"k","weight":10,"params":{"placement":"p"}}]}.
 */
class MediationResponse {
    private final boolean mediation;
    private final ArrayList<AdNetwork> adNetworks = new ArrayList<>();

    MediationResponse(JSONObject json) {
        mediation = json != null && json.optBoolean("mediation");
        JSONArray adnws = json != null ? json.optJSONArray("adnws") : null;
        for (int i = 0; adnws != null && i < adnws.length(); i++) {
            // Entries that aren't JSON objects are skipped rather than failing the whole response.
            JSONObject adnw = adnws.optJSONObject(i);
            if (adnw != null) {
                adNetworks.add(new AdNetwork(adnw));
            }
        }
    }

    boolean isNotMediation() {
        return !mediation;
    }

    /**
     * True for an empty list even when mediation is true.
     */
    boolean isNoAd() {
        return adNetworks.isEmpty();
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<AdNetwork> getAdNetworks() {
        return adNetworks;
    }
}
