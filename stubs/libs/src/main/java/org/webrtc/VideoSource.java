// Stand-in for org.webrtc.VideoSource (the media engine is a device; this host has none).
// Creating the source starts the capturer (opens the camera); stop() releases it.
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;
    final MediaConstraints constraints;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        this.capturer = capturer;
        this.constraints = constraints;
        if (capturer != null) capturer.startCapture();
    }

    public void stop() {
        if (capturer != null) capturer.stopCapture();
    }
}
