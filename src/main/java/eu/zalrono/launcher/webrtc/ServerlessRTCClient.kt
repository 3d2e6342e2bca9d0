/*
 * Runs one WebRTC call between two peers whose session descriptions the caller passes around as
 * JSON text with type and sdp keys. init builds the factory and the local camera and microphone
 * stream. After that, one side calls makeOffer and later processAnswer, while the other side calls
 * waitForOffer and then processOffer. The offer text is published through sdp only after ICE
 * gathering completes, so it already carries every candidate. Every change to the shared state
 * field is pushed to the listener, ending at CHAT_ESTABLISHED or CHAT_ENDED as the data channel
 * opens or closes.
 */
package eu.zalrono.launcher.webrtc

import android.content.Context
import android.support.v7.preference.PreferenceManager
import android.util.Log
import java.nio.ByteBuffer
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoCapturerAndroid
import org.webrtc.VideoRendererGui
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class ServerlessRTCClient(val context: Context, val listener: IStateChangeListener) {
    /**
     * The offerer moves through INITIALIZING, CREATING_OFFER, WAITING_FOR_ANSWER,
     * WAITING_TO_CONNECT and CHAT_ESTABLISHED. The answerer moves through WAITING_FOR_OFFER,
     * CREATING_ANSWER, WAITING_TO_CONNECT and CHAT_ESTABLISHED. Either side reaches CHAT_ENDED
     * when the data channel leaves the open state.
     */
    enum class State {
        INITIALIZING,
        WAITING_FOR_OFFER,
        CREATING_OFFER,
        CREATING_ANSWER,
        WAITING_FOR_ANSWER,
        WAITING_TO_CONNECT,
        CHAT_ESTABLISHED,
        CHAT_ENDED
    }

    /**
     * Called from the state setter, which runs both from the public methods and from inside
     * PeerConnection and DataChannel observer callbacks.
     */
    interface IStateChangeListener {
        fun onStateChanged(state: State)
    }

    private val UTF_8 = Charset.forName("UTF-8")

    /**
     * Key names of the JSON format: type and sdp for session descriptions, message for data
     * channel payloads.
     */
    private val JSON_TYPE = "type"
    private val JSON_MESSAGE = "message"
    private val JSON_SDP = "sdp"

    lateinit var pcf: PeerConnectionFactory

    lateinit var capturer: VideoCapturer

    var channel: DataChannel? = null

    lateinit var localMediaStream: MediaStream

    lateinit var remoteMediaStream: MediaStream

    lateinit var localVideoTrack: VideoTrack

    lateinit var localAudioTrack: AudioTrack

    lateinit var localVideoSource: VideoSource

    lateinit var localAudioSource: AudioSource

    lateinit var pc: PeerConnection

    /**
     * Records whether pc has been assigned, because reading an unassigned lateinit property
     * throws. makeOffer and processOffer set it, and destroy clears it after closing.
     */
    private var pcInitialized = false

    /**
     * Two STUN entries and one TURN entry with credentials, handed to both createPeerConnection
     * calls.
     */
    val iceServers= arrayListOf(
            PeerConnection.IceServer("stun:rtc.example:3479"),
            PeerConnection.IceServer("stun:relay.example:3478"),
            PeerConnection.IceServer("turn:rtc.example:3479", "TURN_USERNAME", "TURN_PASSWORD")
    )

    /**
     * DtlsSrtpKeyAgreement is optional, while both receive flags are mandatory, so offers and
     * answers ask for remote audio and video even when no local track is attached.
     */
    val pcConstraints = object : MediaConstraints(){
        init {
            optional.add(KeyValuePair("DtlsSrtpKeyAgreement", "true"))
            mandatory.add(KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(KeyValuePair("OfferToReceiveAudio", "true"))
        }
    }

    /**
     * Built once in the constructor, so preference changes made after the client exists never
     * reach the capturer. Values pass through as strings; with no saved preferences, for example,
     * the source is asked for 1920x1080 up to 3840x2160.
     */
    val videoConstraints = object:MediaConstraints(){
        init{
            // Load settings from preferences and send this to the android webrtc constraints
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val minWidth = pref.getString("pref_min_width", "1920")
            val minHeight = pref.getString("pref_min_height", "1080")
            val maxWidth = pref.getString("pref_max_width", "3840")
            val maxHeight = pref.getString("pref_max_height", "2160")

            mandatory.add(KeyValuePair("minWidth", minWidth))
            mandatory.add(KeyValuePair("minHeight", minHeight))
            mandatory.add(KeyValuePair("maxWidth", maxWidth))
            mandatory.add(KeyValuePair("maxHeight", maxHeight))
        }
    }

    /**
     * Only echoCancellation, noise suppression, high-pass, typing detection and audio mirroring
     * follow preferences. The other echo-cancellation keys are always false, and the gain, level,
     * volume, channel and sample keys are fixed.
     */
    val audioConstraints = object:MediaConstraints(){
        init{
            // Load settings from preferences and send this to the android webrtc constraints
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val echoCancellation = pref.getBoolean("pref_echo_cancellation", false)
            val noiseSuppression = pref.getBoolean("pref_noise_suppression", false)
            val highPass = pref.getBoolean("pref_high_pass", false)
            val typingDetection = pref.getBoolean("pref_typing_detection", false)
            val audioMirroring = pref.getBoolean("pref_audio_mirroring", false)
            val autoGain = pref.getBoolean("pref_auto_gain", false)

            mandatory.add(KeyValuePair("echoCancellation", "$echoCancellation"))
            mandatory.add(KeyValuePair("echoCancellation2", "false"))
            mandatory.add(KeyValuePair("echoCancellation3", "false"))
            mandatory.add(KeyValuePair("acousticEchoCancellation", "false"))
            mandatory.add(KeyValuePair("googNoiseSuppression", "$noiseSuppression"))
            mandatory.add(KeyValuePair("googHighpassFilter", "$highPass"))
            mandatory.add(KeyValuePair("googTypingNoiseDetection", "$typingDetection"))
            mandatory.add(KeyValuePair("googAudioMirroring", "$audioMirroring"))

            mandatory.add(KeyValuePair("googEchoCancellation", "false"))
            mandatory.add(KeyValuePair("googEchoCancellation2", "false"))
            mandatory.add(KeyValuePair("googEchoCancellation3", "false"))

            mandatory.add(KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(KeyValuePair("googAutoGainControl2", "true"))

            mandatory.add(KeyValuePair("levelControl", "true"))
            mandatory.add(KeyValuePair("volume", "1.0"))

            mandatory.add(KeyValuePair("channelCount", "2"))
            mandatory.add(KeyValuePair("sampleRate", "128000"))
            mandatory.add(KeyValuePair("sampleSize", "16"))
        }
    }

    /**
     * Closes the data channel first, then the peer connection only if one was created. Any
     * exception during teardown is swallowed, so a half-built client can still be destroyed.
     */
    fun destroy() {
        try {
            channel?.close()
            channel?.dispose()
            if (pcInitialized) {
                pc.close()
                pc.dispose()
                pcInitialized = false
            }
        }catch(e: Exception){}
    }


    var state = State.INITIALIZING
        /**
         * Each assignment calls the listener, even when the value is unchanged, so the listener
         * sees every intermediate state.
         */
        private set(value) {
            field = value
            listener.onStateChanged(value)
        }

    /**
     * Throws until init has assigned the stream, since the property is lateinit.
     */
    fun getLocalStream():MediaStream{
        return localMediaStream
    }

    /**
     * Throws until onAddStream has stored a remote stream.
     */
    fun getRemoteStream():MediaStream{
        return remoteMediaStream
    }

    var videoCapturerAndroid: VideoCapturer? = null

    /**
     * JSON text of the local offer, filled in by makeOffer once ICE gathering completes; empty
     * until then.
     */
    var sdp = ""

    fun getSDP():String{
        return sdp
    }

    fun getVideoCapturer():VideoCapturer?{
        return videoCapturerAndroid
    }

    fun init(){

        // The Android globals must be initialized before the factory is constructed. init must run
        // before makeOffer or processOffer, because both use pcf and localMediaStream.
        PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true, VideoRendererGui.getEGLContext())
        pcf = PeerConnectionFactory()

        state = State.INITIALIZING

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val cameraSource = pref.getString("Camera Source", "")

        // A saved camera name is searched for among device indices 1 through count-1 and kept only
        // on an exact match; with no saved name, the device at index 0 is used. With three
        // devices, for example, the loop checks indices 1 and 2.
        var camera = ""
        if (!cameraSource.isEmpty()) {
            val count = VideoCapturerAndroid.getDeviceCount();
            for (i in 1..count-1) {
                if(cameraSource == VideoCapturerAndroid.getDeviceName(i)) camera = VideoCapturerAndroid.getDeviceName(i)
            }
        } else {
            camera = VideoCapturerAndroid.getDeviceName(0)
        }
        // Camera errors are only logged; nothing here changes state or retries.
        capturer = VideoCapturerAndroid.create(camera, object : VideoCapturerAndroid.CameraErrorHandler {
            override fun onCameraError(error: String) {
                Log.d("", "CAUGHT CAMERA FAIL 1 " + error)
            }
        })

        localVideoSource = pcf.createVideoSource(capturer, videoConstraints)
        localVideoTrack = pcf.createVideoTrack("video", localVideoSource)

        localAudioSource = pcf.createAudioSource(audioConstraints)
        localAudioTrack = pcf.createAudioTrack("audio", localAudioSource)

        localAudioTrack.setEnabled(true)

        // This one stream bundles both tracks: makeOffer attaches it to the peer connection, and
        // muteAudio later removes the audio track from it.
        localMediaStream = pcf.createLocalMediaStream("localStream")
        localMediaStream.addTrack(localVideoTrack)
        localMediaStream.addTrack(localAudioTrack)
    }

    fun makeDataChannel() {
        // Must run after pc exists and before createOffer, so the data channel is described in the
        // offer. The observer turns the channel opening and closing into CHAT_ESTABLISHED and
        // CHAT_ENDED.
        channel = pc.createDataChannel("test", DataChannel.Init())
        channel!!.registerObserver(DefaultDataChannelObserver(channel!!))
    }

    fun makeOffer() {
        state = State.CREATING_OFFER
        // Set before the connection is built, so destroy will close it and the gathering callback
        // below will advance the state.
        pcInitialized = true
        pc = pcf.createPeerConnection(iceServers, pcConstraints, object : DefaultObserver() {
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
                super.onIceGatheringChange(newState)
                // Since onIceCandidate does nothing with single candidates, the peer learns them
                // only from the complete local description captured here, which holds every
                // gathered candidate.
                if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                    if (pcInitialized)
                        state = State.WAITING_FOR_ANSWER
                    Log.d("", "SDP TRIM: " + 2 + " " + pc.localDescription)
                    sdp = sessionDescriptionToJSON(pc.localDescription).toString()
                }
            }

            override fun onIceCandidate(candidate: IceCandidate?) {

            }
        })
        makeDataChannel()
        // If localMediaStream was never set, the offer goes out without local media.
        try {
            pc.addStream(localMediaStream)
        }catch(e: kotlin.UninitializedPropertyAccessException){}
        pc.createOffer(object : DefaultSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                if(sessionDescription != null){
                    Log.d("", "SDP TRIM: " + 0 + " " + sessionDescription.description)

                    // Add stereo parameters to the Opus fmtp line of the offer.
                    var sessionDescriptionStringStereo = sessionDescription.description.replace("a=fmtp:111 minptime=10; useinbandfec=1", "a=fmtp:111 minptime=10; useinbandfec=1; stereo=1; sprop-stereo=1; cbr=1");

                    // The replacement is an exact text match, so if the generated fmtp line
                    // differs, the description passes through unchanged. Setting it as the local
                    // description starts ICE gathering, which later fires the COMPLETE callback
                    // above.
                    var sessionDescriptionStereo = SessionDescription(SessionDescription.Type.OFFER, sessionDescriptionStringStereo)
                    Log.d("", "SDP TRIM: " + 1 + " " + sessionDescriptionStereo.description)
                    pc.setLocalDescription(object : DefaultSdpObserver() {
                        override fun onCreateSuccess(sessionDescription: SessionDescription?) {

                        }
                    }, sessionDescriptionStereo)
                }
            }
        }, pcConstraints)
    }

    /**
     * Disables the track first so no audio is sent, then drops it from the local stream.
     */
    fun muteAudio(){
        localAudioTrack.setEnabled(false)
        localMediaStream.removeTrack(localAudioTrack)
    }

    /**
     * Offerer side: accepts the peer's JSON answer. State moves to WAITING_TO_CONNECT before the
     * type is checked, so for input with type "offer" the listener sees WAITING_TO_CONNECT and
     * then WAITING_FOR_ANSWER. Text that is not JSON, or lacks either key, throws JSONException
     * and also returns to WAITING_FOR_ANSWER.
     */
    fun processAnswer(sdpJSON: String) {
        try {
            val json = JSONObject(sdpJSON)
            val type = json.getString(JSON_TYPE)
            val sdp = json.getString(JSON_SDP)
            state = State.WAITING_TO_CONNECT
            if (type == null || sdp == null || type != "answer") {
                state = State.WAITING_FOR_ANSWER
            } else {
                var sessionDescription = SessionDescription(SessionDescription.Type.ANSWER, sdp)
                Log.d("", "REC OFFER SDP " + sessionDescription.description)
                // Needs pc from makeOffer; calling this first reads the unassigned pc and throws.
                pc.setRemoteDescription(object : DefaultSdpObserver() {

                }, sessionDescription)
            }
        } catch (e: JSONException) {
            state = State.WAITING_FOR_ANSWER
        }
    }

    /**
     * Answerer side: this only marks that an offer is expected; no connection exists until
     * processOffer.
     */
    fun waitForOffer() {
        state = State.WAITING_FOR_OFFER
    }

    /**
     * Shared base for both peer connection observers. Subclasses override the gathering, candidate
     * and data channel callbacks and inherit the stream and ICE connection handling here.
     */
    abstract inner class DefaultObserver : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        }

        override fun onAddStream(stream: MediaStream?) {
            // Stores the stream for getRemoteStream; a null stream throws here.
            remoteMediaStream = stream!!
        }

        override fun onRemoveStream(stream: MediaStream?) {
        }

        override fun onDataChannel(channel: DataChannel?) {
        }

        override fun onRenegotiationNeeded() {
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            // Closing the channel makes its observer report a non-open state, which becomes
            // CHAT_ENDED.
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED)
                channel?.close()
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        }

    }

    private fun doShowAnswer(sdp: SessionDescription) {

    }

    /**
     * Stops the camera source; if init never ran, the unassigned source throws and the exception
     * is ignored.
     */
    fun releaseCamera(){
        try {
            localVideoSource.stop()
        } catch (e: UninitializedPropertyAccessException) {
        }
    }


    /**
     * Attached on both sides: by makeDataChannel for the offerer and from onDataChannel for the
     * answerer.
     */
    inner class DefaultDataChannelObserver(val channel: DataChannel) : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}

        override fun onStateChange() {
            // Every state other than OPEN, including CONNECTING, maps to CHAT_ENDED.
            if (channel.state() === DataChannel.State.OPEN)
                state = State.CHAT_ESTABLISHED
            else
                state = State.CHAT_ENDED
        }

        override fun onMessage(buffer: DataChannel.Buffer?) {
            // Copies the bytes left in the buffer and decodes them as UTF-8; text that is not JSON
            // or lacks a message key is caught.
            val data = buffer?.data
            if (data != null) {
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                val messageString = String(bytes, UTF_8)
                try {
                    JSONObject(messageString).getString(JSON_MESSAGE)
                } catch (e: JSONException) {
                }

            }
        }
    }

    @Throws(JSONException::class)
    fun sendMessage(message: String) {
        // Sends only when a channel exists and the chat is established. With no channel the JSON
        // is built but not sent, and in any other state nothing happens. The payload is a JSON
        // object with a message key, encoded as UTF-8 and sent as a non-binary buffer.
        if (channel == null || state === State.CHAT_ESTABLISHED) {
            val json = JSONObject()
            json.put(JSON_MESSAGE, message)
            val data = ByteBuffer.wrap(json.toString().toByteArray(UTF_8))
            if (channel != null)
                channel!!.send(DataChannel.Buffer(data, false))
        }
    }

    /**
     * canonicalForm yields the lowercase type names that processOffer and processAnswer compare
     * against, so the peer can read this output back.
     */
    fun sessionDescriptionToJSON(sessDesc: SessionDescription): JSONObject {
        val json = JSONObject()
        json.put(JSON_TYPE, sessDesc.type.canonicalForm())
        json.put(JSON_SDP, sessDesc.description)
        return json
    }

    /**
     * A no-op SdpObserver that callers subclass to react to just the callbacks they need; failure
     * callbacks do nothing.
     */
    open inner class DefaultSdpObserver : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {

        }

        override fun onSetSuccess() {
        }

        override fun onCreateFailure(error: String?) {
        }

        override fun onSetFailure(error: String?) {
        }
    }

    /**
     * Answerer side: parses the JSON offer and, if its type is offer, builds a new peer
     * connection, applies the offer and answers it. A wrong type or malformed JSON returns to
     * WAITING_FOR_OFFER after a brief CREATING_ANSWER.
     */
    fun processOffer(sdpJSON: String) {
        try {
            val json = JSONObject(sdpJSON)
            val type = json.getString(JSON_TYPE)
            val sdp = json.getString(JSON_SDP)
            state = State.CREATING_ANSWER
            if (type == null || sdp == null || type != "offer") {
                state = State.WAITING_FOR_OFFER
            } else {
                var sessionDescription = SessionDescription(SessionDescription.Type.OFFER, sdp)
                pcInitialized = true
                pc = pcf.createPeerConnection(iceServers, pcConstraints, object : DefaultObserver() {
                    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
                        super.onIceGatheringChange(newState)
                        // Once gathering completes, the local answer is final and holds every
                        // candidate.
                        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                            doShowAnswer(pc.localDescription)
                            state = State.WAITING_TO_CONNECT
                        }
                    }

                    override fun onDataChannel(channel: DataChannel?) {
                        super.onDataChannel(channel)
                        // The offerer creates the data channel, so this side only receives it
                        // here. It is stored in the outer field so that sendMessage and destroy
                        // can reach it.
                        this@ServerlessRTCClient.channel = channel
                        channel?.registerObserver(DefaultDataChannelObserver(channel))
                    }

                    override fun onIceCandidate(candidate: IceCandidate?) {

                    }
                })
                // An answer can be created only after the remote offer is set, so createAnswer
                // runs inside onSetSuccess. Setting the local answer then starts ICE gathering.
                pc.setRemoteDescription(object : DefaultSdpObserver() {
                    override fun onSetSuccess() {
                        super.onSetSuccess()
                        pc.createAnswer(object : DefaultSdpObserver() {
                            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                                pc.setLocalDescription(DefaultSdpObserver(), sessionDescription)
                            }

                        }, pcConstraints)

                    }
                }, sessionDescription)
            }
        } catch (e: JSONException) {
            state = State.WAITING_FOR_OFFER
        }

    }


}
