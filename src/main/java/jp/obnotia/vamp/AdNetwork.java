/*
 * Holds one network entry of a mediation response. It also gathers the static helpers used around
 * the ad request: building the request URL, parsing the JSON body, replacing a Timer and starting
 * an HttpRequest. The constructor never fails on missing fields. It falls back to "", 0 or an
 * empty params object, so MediationResponse can wrap any entry.
 */
package jp.obnotia.vamp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

import jp.obnotia.vamp.util.HttpRequest;

/**
 * One ad network of a mediation response.
 */
public class AdNetwork {
    /** The system property that holds the ad server's URL. */
    public static final String SERVER_URL_PROPERTY = "vamp.server.url";
    /**
     * Used only when SERVER_URL_PROPERTY is unset.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/ad";

    private final String name;
    private final String key;
    private final int weight;
    private final JSONObject parameters;

    public AdNetwork(JSONObject json) {
        name = json.optString("name");
        key = json.optString("key");
        weight = json.optInt("weight");
        JSONObject params = json.optJSONObject("params");
        // Never null, so adapters can read parameters without a check.
        parameters = params != null ? params : new JSONObject();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getWeight() {
        return weight;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    static String createRequestUrl(Context context, String placementId, String mediaId, String userId,
                                   boolean init, VAMPPrivacySettings.ConsentStatus consentStatus,
                                   boolean coppa, int width, int height, String orientation)
            throws UnsupportedEncodingException {
        // The property is read on each call, so changing it between requests takes effect on the
        // next one. Example: placementId "p1" with null context, mediaId and userId, init true,
        // UNKNOWN, coppa false, 320 by 50 and "portrait" gives
        // <base>?placementId=p1&init=1&consent=UNKNOWN&coppa=0&width=320&height=50&orientation=portrait.
        StringBuilder url = new StringBuilder(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL))
                .append("?placementId=").append(encode(placementId));
        if (context != null) {
            url.append("&app=").append(encode(context.getPackageName()));
        }
        if (mediaId != null) {
            url.append("&mediaId=").append(encode(mediaId));
        }
        if (userId != null) {
            url.append("&userId=").append(encode(userId));
        }
        return url.append("&init=").append(init ? 1 : 0)
                .append("&consent=").append(encode(consentStatus.name()))
                .append("&coppa=").append(coppa ? 1 : 0)
                .append("&width=").append(width)
                .append("&height=").append(height)
                .append("&orientation=").append(encode(orientation))
                .toString();
    }

    /**
     * URLEncoder uses form encoding, so "a b" becomes "a+b".
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Returns null for a body that isn't a JSON object. MediationResponse treats null as not
     * mediation with no ad.
     */
    static JSONObject parseResponse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * A cancelled java.util.Timer can't schedule again, so callers must keep the returned Timer
     * instead of the old one.
     */
    static Timer resetTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        return new Timer();
    }

    /**
     * An AsyncTask runs only once, so each request needs a new HttpRequest.
     */
    static void executeRequest(HttpRequest request) {
        request.execute();
    }
}
