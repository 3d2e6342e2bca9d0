// Stand-in for org.webrtc.AudioTrack (the media engine is a device; this host has none).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
