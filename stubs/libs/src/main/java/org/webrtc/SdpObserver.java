// Stand-in for org.webrtc.SdpObserver (the media engine is a device; this host has none).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
