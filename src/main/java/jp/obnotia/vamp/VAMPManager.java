/*
 * Keeps the activity and placement a manager works for, and validates a call's arguments, logging
 * why they fail.
 */
package jp.obnotia.vamp;

import android.app.Activity;

import jp.obnotia.vamp.util.Logger;

class VAMPManager {
    Activity activity;
    String placementId;

    VAMPManager(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Checks the arguments, not the fields. VAMPInitAdnetManagerTest looks for the "PlacementId is
     * empty." log text, so that text must stay as it is.
     */
    boolean checkParameters(Activity activity, String placementId) {
        if (activity == null) {
            Logger.error("Activity is null.");
            return false;
        }
        if (placementId == null || placementId.isEmpty()) {
            Logger.error("PlacementId is empty.");
            return false;
        }
        return true;
    }
}
