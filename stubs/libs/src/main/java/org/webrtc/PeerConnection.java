// Stand-in for org.webrtc.PeerConnection (the media engine is a device; this host has none).
// Offers and answers are SDP text made from the local streams, the data channels and the
// constraints; an answer mirrors the offer's m-lines (same mids). setLocalDescription gathers one
// host candidate per m-line and ends gathering; once both descriptions are set the connection
// reports CONNECTED and the data channels open. Callbacks run on the calling thread.
package org.webrtc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PeerConnection {

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    // The stand-in reaches no STUN or TURN server (its only candidates are on 127.0.0.1), so it keeps none.
    public static class IceServer {
        public IceServer(String uri) {
        }

        public IceServer(String uri, String username, String password) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    private static final Random RANDOM = new Random();
    private static final List<String> DIRECTIONS = Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive");

    private final MediaConstraints constraints;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() >>> 1;
    private final int port = 49152 + RANDOM.nextInt(16000);
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final String pwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(MediaConstraints constraints, Observer observer) {
        this.constraints = constraints;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The label and init are ignored in this stub, unlike WebRTC, whose channel keeps the label it
     * was created with.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        dataChannels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints offerConstraints) {
        List<List<String>> media = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            List<MediaStreamTrack> tracks = localTracks(kind);
            boolean receive = "true".equalsIgnoreCase(offerConstraints.get(
                    kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo", "false"));
            if (tracks.isEmpty() && !receive) continue;
            String direction = tracks.isEmpty() ? "recvonly" : receive ? "sendrecv" : "sendonly";
            List<String> section = transport(kind.equals("audio")
                    ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 100", kind, "actpass",
                    dtls(offerConstraints));
            section.add("a=" + direction);
            section.add("a=rtcp-mux");
            // Each kind gets one codec in this stub, Opus as payload 111 and VP8 as 100, while
            // WebRTC offers every codec its engine supports.
            if (kind.equals("audio")) {
                section.add("a=rtpmap:111 opus/48000/2");
                section.add("a=fmtp:111 minptime=10; useinbandfec=1");
            } else {
                section.add("a=rtpmap:100 VP8/90000");
            }
            media.add(withTracks(section, kind, direction));
        }
        if (!dataChannels.isEmpty()) {
            List<String> section = transport("m=application 9 DTLS/SCTP 5000", "data", "actpass", dtls(offerConstraints));
            section.add("a=sctpmap:5000 webrtc-datachannel 1024");
            media.add(section);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, new Sdp(header(media), media).text()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints answerConstraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
            return;
        }
        Sdp offer = Sdp.parse(remoteDescription.description);
        List<List<String>> media = new ArrayList<>();
        for (List<String> offered : offer.media) {
            String kind = offered.get(0).substring(2, offered.get(0).indexOf(' '));
            List<String> section = transport(offered.get(0), Sdp.value(offered, "a=mid:"), "active",
                    Sdp.value(offered, "a=fingerprint:") != null);
            if (kind.equals("application")) {
                section.addAll(Sdp.lines(offered, "a=sctpmap:"));
                media.add(section);
                continue;
            }
            List<MediaStreamTrack> tracks = localTracks(kind);
            String direction;
            switch (Sdp.direction(offered)) {
                case "sendrecv": direction = tracks.isEmpty() ? "recvonly" : "sendrecv"; break;
                case "sendonly": direction = "recvonly"; break;
                case "recvonly": direction = tracks.isEmpty() ? "inactive" : "sendonly"; break;
                default: direction = "inactive";
            }
            section.add("a=" + direction);
            section.addAll(Sdp.lines(offered, "a=rtcp-mux"));
            section.addAll(Sdp.lines(offered, "a=rtpmap:"));
            section.addAll(Sdp.lines(offered, "a=fmtp:"));
            media.add(withTracks(section, kind, direction));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, new Sdp(header(media), media).text()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = null;
        if (sdp != null && sdp.type == SessionDescription.Type.OFFER
                && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER))
            next = SignalingState.HAVE_LOCAL_OFFER;
        else if (sdp != null && sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER)
            next = SignalingState.STABLE;
        Sdp parsed = sdp == null ? null : Sdp.parse(sdp.description);
        if (next == null || parsed == null) {
            sdpObserver.onSetFailure("SetLocalDescription failed in state " + signalingState);
            return;
        }
        localDescription = sdp;
        setSignalingState(next);
        sdpObserver.onSetSuccess();

        // ICE gathering: one host candidate per m-line, written into the local description.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < parsed.media.size(); i++) {
            String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0";
            parsed.media.get(i).add("a=" + candidate);
            parsed.media.get(i).add("a=end-of-candidates");
            // Each reported candidate is empty in this stub, whereas WebRTC's IceCandidate carries
            // its mid, m-line index and candidate line.
            observer.onIceCandidate(new IceCandidate());
        }
        localDescription = new SessionDescription(sdp.type, parsed.text());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = null;
        if (sdp != null && sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE)
            next = SignalingState.HAVE_REMOTE_OFFER;
        else if (sdp != null && sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER)
            next = SignalingState.STABLE;
        Sdp parsed = sdp == null ? null : Sdp.parse(sdp.description);
        if (next == null || parsed == null) {
            sdpObserver.onSetFailure("SetRemoteDescription failed in state " + signalingState);
            return;
        }
        if (next == SignalingState.STABLE && !Sdp.mids(parsed).equals(Sdp.mids(Sdp.parse(localDescription.description)))) {
            sdpObserver.onSetFailure("The answer's m-lines do not match the offer");
            return;
        }
        remoteDescription = sdp;
        setSignalingState(next);
        // Remote streams are named by the a=ssrc ... msid:<stream> <track> lines.
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        for (List<String> section : parsed.media) {
            for (String line : Sdp.lines(section, "a=ssrc:")) {
                if (!line.contains(" msid:")) continue;
                String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
                if (msid.length < 2) continue;
                if (!streams.containsKey(msid[0])) streams.put(msid[0], new MediaStream(msid[0]));
                if (section.get(0).startsWith("m=audio")) streams.get(msid[0]).addTrack(new AudioTrack(msid[1]));
                else streams.get(msid[0]).addTrack(new VideoTrack(msid[1], null));
            }
        }
        for (MediaStream stream : streams.values()) observer.onAddStream(stream);
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    public void close() {
        for (DataChannel channel : dataChannels) channel.setState(DataChannel.State.CLOSED);
        if (signalingState != SignalingState.CLOSED) {
            setSignalingState(SignalingState.CLOSED);
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
        dataChannels.clear();
        localStreams.clear();
    }

    private void connectWhenReady() {
        if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                || iceConnectionState == IceConnectionState.CONNECTED) return;
        iceConnectionState = IceConnectionState.CONNECTED;
        // No connectivity checks run in this stub. CHECKING and CONNECTED are reported at once,
        // while WebRTC reaches CONNECTED only after a candidate pair succeeds.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (!Sdp.mids(Sdp.parse(remoteDescription.description)).contains("data")) return;
        if (dataChannels.isEmpty() && remoteDescription.type == SessionDescription.Type.OFFER) {
            DataChannel channel = new DataChannel();
            dataChannels.add(channel);
            observer.onDataChannel(channel);
        }
        for (DataChannel channel : dataChannels) channel.setState(DataChannel.State.OPEN);
    }

    private void setSignalingState(SignalingState next) {
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private List<MediaStreamTrack> localTracks(String kind) {
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            tracks.addAll(kind.equals("audio") ? stream.audioTracks : kind.equals("video") ? stream.videoTracks
                    : new ArrayList<MediaStreamTrack>());
        }
        return tracks;
    }

    private boolean dtls(MediaConstraints offerConstraints) {
        return "true".equalsIgnoreCase(offerConstraints.get("DtlsSrtpKeyAgreement",
                constraints == null ? "false" : constraints.get("DtlsSrtpKeyAgreement", "false")));
    }

    private List<String> transport(String mLine, String mid, String setup, boolean dtls) {
        List<String> section = new ArrayList<>();
        section.add(mLine);
        section.add("c=IN IP4 0.0.0.0");
        section.add("a=ice-ufrag:" + ufrag);
        section.add("a=ice-pwd:" + pwd);
        if (dtls) {
            section.add("a=fingerprint:sha-256 " + fingerprint());
            section.add("a=setup:" + setup);
        }
        section.add("a=mid:" + mid);
        return section;
    }

    // Sending tracks name their stream and id; a video track also tells its size limits and camera.
    private List<String> withTracks(List<String> section, String kind, String direction) {
        if (!direction.startsWith("send")) return section;
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                if (!track.enabled) continue;
                // Both lines below are particular to this stub: WebRTC writes neither the source's
                // size constraints nor a camera name into its SDP.
                if (track instanceof VideoTrack && ((VideoTrack) track).source != null) {
                    VideoSource source = ((VideoTrack) track).source;
                    MediaConstraints c = source.constraints;
                    if (c != null && c.get("minWidth", null) != null) section.add("a=imageattr:100 send [x=[" + c.get("minWidth", "0") + ":" + c.get("maxWidth", "0")
                            + "],y=[" + c.get("minHeight", "0") + ":" + c.get("maxHeight", "0") + "]]");
                    if (source.capturer != null && source.capturer.deviceName() != null) section.add("a=x-camera:" + source.capturer.deviceName());
                }
                // The SSRC here is derived from a hash of stream label, track id and session id,
                // so it repeats for the same inputs; WebRTC picks SSRCs at random.
                section.add("a=ssrc:" + (Math.abs((stream.label + track.id + sessionId).hashCode()) + 1) + " msid:" + stream.label + " " + track.id);
            }
        }
        return section;
    }

    private List<String> header(List<List<String>> media) {
        List<String> header = new ArrayList<>();
        header.add("v=0");
        header.add("o=- " + sessionId + " 2 IN IP4 127.0.0.1");
        header.add("s=-");
        header.add("t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (List<String> section : media) bundle.append(' ').append(Sdp.value(section, "a=mid:"));
        header.add(bundle.toString());
        StringBuilder wms = new StringBuilder("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) wms.append(' ').append(stream.label);
        header.add(wms.toString());
        return header;
    }

    /**
     * Here the fingerprint is the SHA-256 of the ICE password, not of a DTLS certificate as in
     * WebRTC, so no handshake can verify it.
     */
    private String fingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // SDP text as session lines and one list of lines per m-section.
    static final class Sdp {
        final List<String> session;
        final List<List<String>> media;

        Sdp(List<String> session, List<List<String>> media) {
            this.session = session;
            this.media = media;
        }

        static Sdp parse(String text) {
            if (text == null || !text.startsWith("v=0")) return null;
            Sdp sdp = new Sdp(new ArrayList<String>(), new ArrayList<List<String>>());
            for (String line : text.split("\r?\n")) {
                if (line.isEmpty()) continue;
                if (line.startsWith("m=")) {
                    if (line.indexOf(' ') < 0) return null;
                    sdp.media.add(new ArrayList<String>());
                }
                (sdp.media.isEmpty() ? sdp.session : sdp.media.get(sdp.media.size() - 1)).add(line);
            }
            return sdp;
        }

        String text() {
            StringBuilder text = new StringBuilder();
            for (String line : session) text.append(line).append("\r\n");
            for (List<String> section : media) for (String line : section) text.append(line).append("\r\n");
            return text.toString();
        }

        static String value(List<String> section, String prefix) {
            List<String> found = lines(section, prefix);
            return found.isEmpty() ? null : found.get(0).substring(prefix.length());
        }

        static List<String> lines(List<String> section, String prefix) {
            List<String> found = new ArrayList<>();
            for (String line : section) if (line.startsWith(prefix)) found.add(line);
            return found;
        }

        static String direction(List<String> section) {
            for (String line : section) if (line.startsWith("a=") && DIRECTIONS.contains(line.substring(2))) return line.substring(2);
            return "sendrecv";
        }

        static List<String> mids(Sdp sdp) {
            List<String> mids = new ArrayList<>();
            for (List<String> section : sdp.media) mids.add(value(section, "a=mid:"));
            return mids;
        }
    }
}
