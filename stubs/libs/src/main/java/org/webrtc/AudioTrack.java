// Stand-in for org.webrtc.AudioTrack (the media engine is a device; this host has none).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, "audio");
        this.source = source;
    }
}
