// Stand-in for org.webrtc.MediaStreamTrack (the media engine is a device; this host has none).
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    final String kind;
    boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
