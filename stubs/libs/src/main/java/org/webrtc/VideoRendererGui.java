// Stand-in for org.webrtc.VideoRendererGui (the media engine is a device; this host has none).
package org.webrtc;

public class VideoRendererGui {

    // No GL surface is ever made here, so there is no context to share.
    public static Object getEGLContext() {
        return null;
    }
}
