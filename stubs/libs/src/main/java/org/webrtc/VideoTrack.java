// Stand-in for org.webrtc.VideoTrack (the media engine is a device; this host has none).
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }
}
