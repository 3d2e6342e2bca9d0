// Stand-in for org.webrtc.IceCandidate (the media engine is a device; this host has none).
// Nobody reads a candidate: they travel as a=candidate lines in the local description.
package org.webrtc;

public class IceCandidate {
    IceCandidate() {
    }
}
