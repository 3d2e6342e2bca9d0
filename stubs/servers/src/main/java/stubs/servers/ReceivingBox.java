// Receiving box stand-in: the receiving end of a broadcast. It applies a sender's offer to a peer
// connection of the org.webrtc stand-in and hands back the answer computed from it (m-lines
// mirrored, same mids) once ICE gathering has ended. Used by SignallingServer and LanBox.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class ReceivingBox {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String name;
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private PeerConnection pc;
    private String answer;

    ReceivingBox(String name) {
        this.name = name;
    }

    // {"type":"offer","sdp":...} in, {"type":"answer","sdp":...} out; null when the offer does not apply.
    synchronized String answer(String offerJson) {
        close();
        answer = null;
        String type;
        String sdp;
        try {
            JsonNode offer = JSON.readTree(offerJson);
            type = offer.path("type").asText();
            sdp = offer.path("sdp").asText();
        } catch (Exception e) {
            log("offer is not JSON: " + e.getMessage());
            return null;
        }
        if (!type.equals("offer")) {
            log("not an offer: " + type);
            return null;
        }
        pc = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), new Peer());
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                pc.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                        pc.setLocalDescription(new Sdp(), description);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        return answer;
    }

    synchronized void close() {
        if (pc != null) {
            pc.dispose();
            pc = null;
        }
    }

    private void log(String text) {
        System.out.println(name + ": " + text);
    }

    private class Sdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription description) {
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
            log("no answer: " + error);
        }

        public void onSetFailure(String error) {
            log("offer not applied: " + error);
        }
    }

    private class Peer implements PeerConnection.Observer {
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            if (state != PeerConnection.IceGatheringState.COMPLETE) return;
            Map<String, String> json = new LinkedHashMap<>();
            json.put("type", pc.getLocalDescription().type.canonicalForm());
            json.put("sdp", pc.getLocalDescription().description);
            try {
                answer = JSON.writeValueAsString(json);
            } catch (Exception e) {
                log("answer not written: " + e.getMessage());
            }
        }

        public void onAddStream(MediaStream stream) {
            log("receives " + stream.audioTracks.size() + " audio and " + stream.videoTracks.size() + " video tracks");
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            log("connection " + state);
        }

        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        public void onIceCandidate(IceCandidate candidate) {
        }

        public void onRemoveStream(MediaStream stream) {
        }

        public void onDataChannel(DataChannel channel) {
        }

        public void onRenegotiationNeeded() {
        }
    }
}
