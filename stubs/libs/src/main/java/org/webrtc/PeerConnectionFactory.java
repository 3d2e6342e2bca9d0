// Stand-in for org.webrtc.PeerConnectionFactory (the media engine and camera are a device).
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    /**
     * Initialises nothing in this stub and always reports success, unlike WebRTC, which sets up
     * its native engine.
     */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration, Object renderEGLContext) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }
}
