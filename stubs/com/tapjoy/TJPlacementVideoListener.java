// Stand-in for the Tapjoy SDK's video listener: only the callbacks the stand-in makes.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoComplete(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);
}
