// Stand-in for org.webrtc.AudioSource (the media engine is a device; this host has none).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
