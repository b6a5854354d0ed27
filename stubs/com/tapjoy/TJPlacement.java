// Stand-in for the Tapjoy SDK's placement: a content request on a connected SDK makes content
// available and ready, and showing it plays it through once.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private String mediationName;
    private String adapterVersion;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Here the callbacks fire at once, with no network fetch, unlike the SDK, which requests
     * content and calls back later.
     */
    public void requestContent() {
        if (!Tapjoy.isLimitedConnected()) {
            listener.onRequestFailure(this, new TJError(-1, "SDK not connected"));
        } else if (name == null || name.isEmpty()) {
            listener.onRequestFailure(this, new TJError(-2, "No placement name"));
        } else {
            contentReady = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        }
    }

    /**
     * This reads the same flag as isContentReady here; the SDK can report content available before
     * it is cached and ready.
     */
    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            videoListener.onVideoError(this, "No content ready");
            return;
        }
        contentReady = false;
        listener.onContentShow(this);
        videoListener.onVideoStart(this);
        videoListener.onVideoComplete(this);
        listener.onContentDismiss(this);
    }
}
