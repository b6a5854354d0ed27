/*
 * Process-wide privacy state set by the app: a consent status that starts as UNKNOWN and a
 * child-directed flag that starts false. TapjoyMediationTest shows the Tapjoy adapter reading both
 * at load time. It passes no consent for UNKNOWN, "1" for ACCEPTED and "0" for DENIED, and always
 * passes the child-directed flag.
 */
package jp.obnotia.vamp;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class VAMPPrivacySettings {
    // The countries of the European Economic Area, where user consent is required.
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static boolean coppaChildDirected;

    public enum ConsentStatus {
        ACCEPTED, DENIED, UNKNOWN
    }

    public interface UserConsentListener {
        void onRequired(boolean required);
    }

    private VAMPPrivacySettings() {
    }

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public static void setConsentStatus(ConsentStatus consentStatus) {
        VAMPPrivacySettings.consentStatus = consentStatus;
    }

    public static boolean isCoppaChildDirected() {
        return coppaChildDirected;
    }

    public static void setCoppaChildDirected(boolean coppaChildDirected) {
        VAMPPrivacySettings.coppaChildDirected = coppaChildDirected;
    }

    /**
     * Calls back synchronously on the calling thread and uses only the default locale's country.
     * An empty country code gives false.
     */
    public static void checkUserConsent(UserConsentListener listener) {
        listener.onRequired(EEA_COUNTRIES.contains(Locale.getDefault().getCountry()));
    }
}
