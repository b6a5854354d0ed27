/*
 * Immutable result passed to RewardedAd.Listener: a numeric code, the network name, and optionally
 * a VAMPError and an ErrorDetail.
 */
package jp.obnotia.vamp;

import jp.obnotia.vamp.internal.ErrorDetail;

public class MediationResult {
    private final int code;
    private final String adNetworkName;
    private final VAMPError error;
    private final ErrorDetail errorDetail;

    /**
     * The shorter constructors leave error and errorDetail null, so readers such as the example
     * check for null before using them.
     */
    public MediationResult(int code, String adNetworkName) {
        this(code, adNetworkName, null, null);
    }

    public MediationResult(int code, String adNetworkName, VAMPError error) {
        this(code, adNetworkName, error, null);
    }

    public MediationResult(int code, String adNetworkName, VAMPError error, ErrorDetail errorDetail) {
        this.code = code;
        this.adNetworkName = adNetworkName;
        this.error = error;
        this.errorDetail = errorDetail;
    }

    public int getCode() {
        return code;
    }

    public String getAdNetworkName() {
        return adNetworkName;
    }

    public VAMPError getError() {
        return error;
    }

    public ErrorDetail getErrorDetail() {
        return errorDetail;
    }
}
