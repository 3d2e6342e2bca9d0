// Stand-in for org.webrtc.MediaStreamTrack (the media engine is a device; this host has none).
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
