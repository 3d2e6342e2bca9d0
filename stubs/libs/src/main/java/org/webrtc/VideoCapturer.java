// Stand-in for org.webrtc.VideoCapturer (the media engine and camera are a device).
package org.webrtc;

public abstract class VideoCapturer {
    abstract void startCapture();

    abstract void stopCapture();

    // The name the capturer's device goes by, written into the SDP of the tracks it feeds.
    abstract String deviceName();
}
