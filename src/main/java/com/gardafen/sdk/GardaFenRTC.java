/*
 * Runs multi-peer WebRTC calls around one local media stream. It builds the factory, the local
 * audio and camera tracks and the ICE server list, then creates one PeerConnection per remote
 * peer. Offers, answers, candidates and mute notices go through a GardaFenSignaling object that it
 * registers itself with. Signaling callbacks and most WebRTC observer callbacks are posted to the
 * main thread, where they read and change the shared peer maps; once tearDown sets peerConnections
 * to null, queued callbacks return early. The constructor runs first, then setDelegate if the
 * local stream should be reported, then setSignaling, which starts offers to peers already
 * present; tearDown releases everything.
 */
package com.gardafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Serves as the RTC delegate of the signaling layer: incoming offers, answers, candidates,
 * removals and mute messages arrive through the GardaFen* override methods below.
 */
public class GardaFenRTC implements GardaFenSignaling.GardaFenSignalingDelegateRTC {

    private Context context;
    /**
     * Passed as both the local and the remote context to setVideoHwAccelerationOptions for every
     * connection while video is allowed.
     */
    private EglBase.Context renderEGLContext = null;
    /**
     * Starts as the constructor argument, but setCamera turns it off when no camera capturer can
     * be created; every later video-only step checks it.
     */
    private Boolean allowVideo = true;

    public enum GardaFenCameraPosition {
        FRONT,
        BACK
    }

    /**
     * True between stopCapture and the next startCapture, so stopVideoCapturer and
     * startVideoCapturer each act only on a real state change; tearDown also sets it.
     */
    private Boolean videoCapturerStopped = false;

    /**
     * Mapped to capture size and frame rate in the constructor; LOW is the only level that also
     * lowers the rate, to 15 fps.
     */
    public enum GardaFenCameraQuality {
        FULL_HD,
        HD,
        HIGH,
        MEDIUM,
        LOW,
    }

    /**
     * Only ISAC changes the audio m-line through preferCodec; OPUS and DEFAULT leave the audio
     * codec order as offered, while Opus gets its bitrate parameter in every received offer.
     */
    public enum GardaFenAudioCodec {
        DEFAULT,
        OPUS,
        ISAC,
    }

    /**
     * DEFAULT leaves the video m-line order unchanged; TRIAL_VP9 prefers VP9 and also enables the
     * VP9 field trial.
     */
    public enum GardaFenVideoCodec {
        DEFAULT,
        TRIAL_VP9,
        VP8,
        VP9,
        H264,
    }

    /**
     * Converted to kbps in the constructor, from 320 for VERY_HIGH down to 16 for VERY_LOW.
     */
    public enum GardaFenAudioBitRate {
        VERY_HIGH,
        HIGH,
        MEDIUM,
        LOW,
        VERY_LOW,
    }

    /**
     * Converted to kbps in the constructor, from 4000 for VERY_HIGH down to 250 for VERY_LOW; the
     * value serves both as start bitrate in received offers and as the sender's cap.
     */
    public enum GardaFenVideoBitRate {
        VERY_HIGH,
        HIGH,
        MEDIUM,
        LOW,
        VERY_LOW,
    }

    private GardaFenRTC.GardaFenVideoCodec videoCodec;
    private GardaFenRTC.GardaFenAudioCodec audioCodec;
    /**
     * Video sender of the connection last scanned by findVideoSender; setVideoMaxBitrate applies
     * its cap only to this one sender.
     */
    private RtpSender localVideoSender = null;

    /**
     * Callbacks to the app: the local stream once setSignaling builds it, each remote stream as a
     * connection adds it, each removed peer after its connection is closed, and the message of a
     * hardware acceleration setup failure.
     */
    public interface GardaFenRTCDelegate {
        void GardaFenAddedLocalStream(MediaStream lMS);
        void GardaFenAddedRemoteStream(MediaStream rMS);
        void GardaFenRemovedConnection(String peerID);
        void GardaFenDidRTCError(String err);
    }
    private GardaFenRTCDelegate delegate;

    private GardaFenSignaling signaling;
    /**
     * Set when initializeAndroidGlobals fails; setSignaling then returns at once, so no factory,
     * stream or connection is made.
     */
    private boolean webRtcFailedToInit = false;

    /**
     * Shared by every createPeerConnection, createOffer and createAnswer call; it holds the two
     * offer-to-receive pairs and, after addPeerConnectionForID, two more pairs that onSetSuccess
     * strips before answering.
     */
    private MediaConstraints pcConstraints;
    /**
     * Peer most recently passed to addPeerConnectionForID, createOfferForPeerWithID or
     * setRemoteDescription; findVideoSender looks its connection up by this ID.
     */
    private String currentPeerID;
    private boolean useCamera2 = false;
    private AudioSource audioSource;
    private VideoSource videoSource = null;
    private MediaStream lMS;
    private PeerConnectionFactory factory;
    /**
     * Maps peer ID to the initiator or receiver role string; onSetSuccess sends an answer in the
     * STABLE state only for receivers.
     */
    private JSONObject peerToRoleMap;
    /**
     * Candidates received while the peer's gathering state is NEW; onSetSuccess hands them to the
     * connection once gathering is under way.
     */
    private HashMap<String, ArrayList<IceCandidate>> peerToICEMap;
    /**
     * Latest ICE gathering state per peer, as reported by that peer's PCObserver.
     */
    private Map<String, PeerConnection.IceGatheringState> peerToIceGathering;

    /**
     * One connection per remote peer ID; set to null by tearDown, and every posted callback checks
     * for null before use.
     */
    private HashMap<String, PeerConnection> peerConnections = new HashMap<String, PeerConnection>();
    /**
     * Filled in setSignaling from the decrypted server list or the public STUN fallback; each
     * RTCConfiguration is built from it.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
    /**
     * Last munged local description handed to setLocalDescription.
     */
    private SessionDescription localSdp = null;
    /**
     * Remote streams by peer ID, filled by onAddStream and read when a remote mute message
     * arrives.
     */
    private HashMap<String, MediaStream> remoteStreams = new HashMap<String, MediaStream>();

    /**
     * Role values stored in peerToRoleMap; only equality with the receiver string is ever tested.
     */
    private String MTPeerConnectionRoleInitiator = "MTPeerConnectionRoleInitiator";
    private String MTPeerConnectionRoleReceiver = "MTPeerConnectionRoleReceiver";

    private static final String MEDIA_TRACK_ID = "MTALK";
    /**
     * Constraint keys for the local audio source, applied in initLocalStream.
     */
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT ="googEchoCancellation";
    private static final String AUDIO_TRACK_ID = "MTALKa0";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    /**
     * fmtp parameter in bits per second, so setStartBitrate multiplies the kbps value by
     * BPS_IN_KBPS.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String VIDEO_TRACK_ID = "MTALKv0";
    private static final String VIDEO_TRACK_TYPE = "video";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    /**
     * fmtp parameter in kbps, written with the kbps value as is.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
    /**
     * Added to pcConstraints by addPeerConnectionForID, together with internalSctpDataChannels.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    private VideoCapturer videoCapturer;
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT  = 720;
    /**
     * Converts kbps settings into the bps values used by maxaveragebitrate and
     * RtpParameters.Encoding.
     */
    private static final int BPS_IN_KBPS = 1000;

    /**
     * Enabled for every video session; the VP9 trial string is appended to it for TRIAL_VP9.
     */
    private static final String VIDEO_FLEXFEC_FIELDTRIAL =
            "WebRTC-FlexFEC-03/Enabled/";

    private AudioManager audioManager;

    /**
     * Capture size and frame rate chosen from the camera quality; used by every startCapture call.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    /**
     * Codec names matched against rtpmap lines by preferCodec.
     */
    private String videoCodecStr;
    private String audioCodecStr;
    /**
     * Bitrates in kbps, replaced by the constructor's bitrate switches.
     */
    private int audioBitRateInt = 32;
    private int videoBitRateInt = 1000;


    /**
     * Settles codec, size and bitrate choices, initialises WebRTC field trials and Android
     * globals, and enables WebRTC's own echo canceller, gain control and noise suppressor; no
     * factory is built until setSignaling.
     */
    public GardaFenRTC(Context context, EglBase.Context renderEGLContext, Boolean allowVideo, GardaFenRTC.GardaFenCameraQuality cameraQuality, GardaFenRTC.GardaFenVideoCodec videoCodec, GardaFenRTC.GardaFenAudioCodec audioCodec, GardaFenRTC.GardaFenVideoBitRate videoBitRate, GardaFenRTC.GardaFenAudioBitRate audioBitRate) {
        this.context = context;
        this.renderEGLContext = renderEGLContext;
        this.allowVideo = allowVideo;
        this.videoCapturerStopped = false;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.localVideoSender = null;
        this.webRtcFailedToInit = false;

        //default values
        this.videoFps = 30;
        //Camera Quality
        switch (cameraQuality) {
            // Worked: HD gives 1280x720 at the default 30 fps, while LOW gives 320x240 at 15 fps.
            case FULL_HD: this.videoWidth = 1920; this.videoHeight = 1080;break;
            case HD: this.videoWidth = HD_VIDEO_WIDTH; this.videoHeight = HD_VIDEO_HEIGHT;break;
            case HIGH: this.videoWidth = 960; this.videoHeight = 540;break;
            case MEDIUM: this.videoWidth = 640; this.videoHeight = 480;break;
            case LOW: this.videoWidth = 320; this.videoHeight = 240; this.videoFps = 15;break;
        }
        //Video Codec
        switch (videoCodec) {
            case VP8: this.videoCodecStr = VIDEO_CODEC_VP8;break;
            case VP9: this.videoCodecStr = VIDEO_CODEC_VP9;break;
            case TRIAL_VP9: this.videoCodecStr = VIDEO_CODEC_VP9;break;
            // DEFAULT and H264 both land here; DEFAULT is still never applied, since SDP munging
            // skips preferCodec when videoCodec is DEFAULT.
            default: this.videoCodecStr = VIDEO_CODEC_H264;break;
        }
        //Video Bitrate
        switch (videoBitRate) {
            case VERY_HIGH: this.videoBitRateInt = 4000;break;
            case HIGH: this.videoBitRateInt = 2000;break;
            case MEDIUM: this.videoBitRateInt = 1000;break;
            case LOW: this.videoBitRateInt = 500;break;
            case VERY_LOW : this.videoBitRateInt = 250;break;
        }
        //Audio Codec
        switch (audioCodec) {
            case OPUS: this.audioCodecStr = AUDIO_CODEC_OPUS;break;
            case ISAC: this.audioCodecStr = AUDIO_CODEC_ISAC;break;
            // DEFAULT leaves the name empty; it is read only in preferCodec calls guarded by ISAC.
            default: this.audioCodecStr = "";
        }
        //Audio Bitrate
        switch (audioBitRate) {
            // Kbps; setStartBitrate later multiplies by 1000, so VERY_HIGH becomes
            // maxaveragebitrate=320000.
            case VERY_HIGH: this.audioBitRateInt = 320;break;
            case HIGH: this.audioBitRateInt = 128;break;
            case MEDIUM: this.audioBitRateInt = 64;break;
            case LOW: this.audioBitRateInt = 32;break;
            case VERY_LOW: this.audioBitRateInt = 16;break;
        }

        // Field trials are set before initializeAndroidGlobals and before the factory is created
        // in setSignaling. FlexFEC, and the VP9 trial for TRIAL_VP9, are enabled only for video
        // sessions.
        if (allowVideo)
            PeerConnectionFactory.initializeFieldTrials(VIDEO_FLEXFEC_FIELDTRIAL + (videoCodec == GardaFenVideoCodec.TRIAL_VP9 ? FIELD_TRIAL_VP9 : ""));
        else PeerConnectionFactory.initializeFieldTrials("");

        // The three flags initialise audio, video and hardware acceleration; a false return marks
        // the whole instance unusable.
        if (!PeerConnectionFactory.initializeAndroidGlobals(
                this.context, true, true, true)) {
            webRtcFailedToInit = true;
        }

        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        // Needed by setSpeakerphoneOn, which setSignaling calls before building anything.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        videoCapturer = null;
    }

    /**
     * Builds the session on this signaling channel: registers as its delegate, creates the
     * factory, local stream and camera, reports the local stream, builds the ICE server list and
     * sends an offer to each peer the channel already lists. A null channel is only stored. Each
     * call creates a new factory and appends servers to iceServers.
     */
    public void setSignaling(GardaFenSignaling signaling) {
        if (webRtcFailedToInit) return;
        this.signaling = signaling;
        if (signaling == null) return;
        this.signaling.setDelegateRTC(this);
        this.setSpeakerphoneOn(true);
        currentPeerID = "";
        peerToRoleMap = new JSONObject();
        peerToICEMap = new HashMap<String, ArrayList<IceCandidate>>();
        // Written on the WebRTC signaling thread and read on the main thread.
        peerToIceGathering = Collections.synchronizedMap(new HashMap<String, PeerConnection.IceGatheringState>());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // A zero mask leaves every network type usable, and the network monitor is turned off.
        options.networkIgnoreMask = 0;
        options.disableNetworkMonitor = true;
        factory = new PeerConnectionFactory(options);
        pcConstraints = new MediaConstraints();
        // These two pairs sit at indices 0 and 1; onSetSuccess relies on that when it removes from
        // index 2 onward.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",allowVideo ? "true" : "false"));

        // The local stream needs the factory and must exist before setCamera adds its video track
        // and before any connection calls addStream.
        this.initLocalStream();
        if (allowVideo) this.setCamera(GardaFenRTC.GardaFenCameraPosition.FRONT);

        // Reported only to a delegate set before this call; setting one later does not replay it.
        if (delegate != null) {
            delegate.GardaFenAddedLocalStream(lMS);
        }

        Boolean isExistTurn = false;
        // After decryption this is read as an object with stunservers and turnservers arrays whose
        // entries carry url and optional username and credential.
        String turns = this.signaling.turns();
        if (turns.length() > 0) {
            try {
                turns = new Encrypt().decrypt(turns);
                JSONObject turnServerList = new JSONObject(turns);
                JSONArray stun = turnServerList.getJSONArray("stunservers");
                for (int i = 0; i < stun.length(); i++) {
                    // Any listed entry, STUN or TURN, counts, so the fallback below is added only
                    // when neither array yields an entry.
                    isExistTurn = true;
                    JSONObject c = stun.getJSONObject(i);
                    String username = "";
                    if (c.has("username"))
                        username = c.getString("username");
                    String credential = "";
                    if (c.has("credential"))
                        credential = c.getString("credential");
                    String url = c.getString("url");
                    iceServers.add(new PeerConnection.IceServer(url,username,credential));
                }
                // Reached only after all STUN entries are added; a missing turnservers key throws
                // and keeps the STUN entries already in the list.
                JSONArray turn = turnServerList.getJSONArray("turnservers");
                for (int i = 0; i < turn.length(); i++) {
                    isExistTurn = true;
                    JSONObject c = turn.getJSONObject(i);
                    String username = "";
                    if (c.has("username"))
                        username = c.getString("username");
                    String credential = "";
                    if (c.has("credential"))
                        credential = c.getString("credential");
                    String url = c.getString("url");
                    iceServers.add(new PeerConnection.IceServer(url, username, credential));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        // Fallback: a single public STUN server, used when the decrypted list gave no entries.
        if (!isExistTurn) {
            iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        }

        // Peers already present get a connection and an offer from this side, making this client
        // the initiator toward each of them.
        String peers = this.signaling.peers();
        if (peers.length() > 0) {
            try {
                peers = new Encrypt().decrypt(peers);
                JSONObject currentClients = new JSONObject(peers);
                if (currentClients.length() > 0) {
                    Iterator<String> iter = currentClients.keys();
                    while (iter.hasNext()) {
                        String peerID = iter.next();
                        addPeerConnectionForID(peerID);
                        createOfferForPeerWithID(peerID);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Replaces any earlier delegate; tearDown and removeDelegate clear it.
     */
    public void setDelegate(GardaFenRTC.GardaFenRTCDelegate event) {
        this.delegate = event;
    }

    public void removeDelegate() {
        this.delegate = null;
    }

    public boolean isWebRtcFailedToInit() {
        return webRtcFailedToInit;
    }

    /**
     * Creates the local stream and its single audio track from the factory, so only setSignaling
     * can call it. The mandatory constraints turn off echo cancellation, gain control, high-pass
     * filtering and noise suppression on the source and turn level control on.
     */
    private void initLocalStream(){
        lMS = factory.createLocalMediaStream(MEDIA_TRACK_ID);
        MediaConstraints audioConstraints = new MediaConstraints();

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_LEVEL_CONTROL_CONSTRAINT, "true"));

        audioSource = factory.createAudioSource(audioConstraints);
        lMS.addTrack(factory.createAudioTrack(AUDIO_TRACK_ID, audioSource));
    }

    /**
     * Scans the senders of the connection stored under currentPeerID and keeps the last one
     * carrying a video track; if none has one, localVideoSender keeps its earlier value. The
     * connection must already be in peerConnections, which is why addPeerConnectionForID calls
     * this after put.
     */
    private void findVideoSender() {
        for (RtpSender sender : this.peerConnections.get(currentPeerID).getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals(VIDEO_TRACK_TYPE)) {
                    localVideoSender = sender;
                }
            }
        }
    }

    /**
     * Creates a capturer for the requested side, starts it at the configured size and rate, and
     * adds a video track to the local stream. With no usable camera it turns allowVideo off, so no
     * video is sent and every video-only step is skipped from then on.
     */
    private void setCamera(GardaFenRTC.GardaFenCameraPosition cameraPosition){
        if (useCamera2) {
            createCapturer(new Camera2Enumerator(context), cameraPosition);
        } else {
            // Camera1Enumerator(false) captures to byte buffers rather than textures.
            createCapturer(new Camera1Enumerator(false), cameraPosition);
        }

        if (videoCapturer != null) {
            videoSource = factory.createVideoSource(videoCapturer);
            // Capture starts at once; stopVideoCapturer and startVideoCapturer later pause and
            // resume this same capturer.
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            lMS.addTrack(factory.createVideoTrack(VIDEO_TRACK_ID, videoSource));
        } else allowVideo = false;
    }

    /**
     * Sets videoCapturer to the first front camera that yields a capturer when FRONT is asked;
     * otherwise, or when none does, to the first non-front one. A BACK request never tries a front
     * camera. When no capturer is created, videoCapturer holds null, or its earlier value if no
     * device of that kind exists.
     */
    private void createCapturer(CameraEnumerator enumerator, GardaFenRTC.GardaFenCameraPosition cameraPosition) {
        final String[] deviceNames = enumerator.getDeviceNames();

        if (cameraPosition.equals(GardaFenCameraPosition.FRONT)) {
            // First, try to find front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return;
                    }
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    break;
                }
            }
        }
    }

    /**
     * Drops a peer's connection, role, queued candidates and remote stream, then closes and
     * disposes the connection and tells the delegate. Null or unknown IDs, or a call after
     * tearDown, return early, so a second removal of the same ID does nothing.
     */
    private void removePeerConnectionForID(String peerID) {
        if (peerID == null || peerConnections == null) return;
        PeerConnection peer = peerConnections.get(peerID);
        if (peer == null) return;
        peerConnections.remove(peerID);
        if (peerToRoleMap.has(peerID)) peerToRoleMap.remove(peerID);
        peerToICEMap.remove(peerID);
        if (remoteStreams != null && remoteStreams.size() > 0) {
            MediaStream rMS = remoteStreams.get(peerID);
            if (rMS != null) remoteStreams.remove(peerID);
        }
        // The local stream is detached first so it stays usable by the other connections; close
        // precedes dispose.
        peer.removeStream(lMS);
        peer.close();
        peer.dispose();
        if (delegate != null) {
            delegate.GardaFenRemovedConnection(peerID);
        }
    }

    /**
     * Creates and registers a PeerConnection for peerID from the shared ICE servers and
     * constraints, attaches the local stream and, with video, locates its video sender. If
     * hardware acceleration setup throws, the message goes to the delegate and no connection is
     * made.
     */
    private void addPeerConnectionForID(String peerID) {
        // Worked: after an answer, onSetSuccess has trimmed the list back to 2 pairs, so this
        // check re-adds the SCTP and DTLS pairs, giving 4 again for the next connection.
        if (pcConstraints.mandatory.size() < 3) {
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels","true"));
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        }
        // Observer callbacks have no peer argument, so each connection and each offer, answer or
        // description gets its own observer holding its peer ID. currentPeerID names the
        // connection findVideoSender reads.
        currentPeerID = peerID;
        if (allowVideo) {
            try {
                factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
            } catch (RuntimeException ex) {
                if (delegate != null) {
                    delegate.GardaFenDidRTCError(ex.getMessage());
                }
                return;
            }
        }

        // Built per connection from the current iceServers, so servers must be in the list before
        // the first connection.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // disable TCP candidate
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // All media share one transport, and RTCP must be multiplexed on the RTP port.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Use ECDSA keys.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        PeerConnection peer = factory.createPeerConnection(rtcConfig, pcConstraints,new PCObserver(peerID));
        // Added before the connection is stored, so findVideoSender below can see the video sender
        // created for this track.
        peer.addStream(lMS);
        // A second offer from the same peer replaces its connection; the old one is released.
        PeerConnection old = peerConnections.put(peerID,peer);
        if (old != null) {
            old.removeStream(lMS);
            old.close();
            old.dispose();
        }
        if (allowVideo) {
            findVideoSender();
        }
    }

    /**
     * Marks this side as initiator for peerID and starts an offer; the SDPObserver then munges and
     * sets it locally, and its onSetSuccess sends it in the HAVE_LOCAL_OFFER state. The connection
     * must exist, so addPeerConnectionForID has to run first.
     */
    private void createOfferForPeerWithID(String peerID) {
        PeerConnection peer = peerConnections.get(peerID);
        try {
            peerToRoleMap.put(peerID, MTPeerConnectionRoleInitiator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentPeerID = peerID;
        peer.createOffer(new SDPObserver(peerID),pcConstraints);
    }

    /**
     * Skips the AudioManager call when the speaker is already in the requested state.
     */
    public void setSpeakerphoneOn(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) return;
        audioManager.setSpeakerphoneOn(on);
    }

    public Boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Reports the first audio track of the local stream; with no audio track it reports muted.
     */
    public Boolean localAudioMuted() {
        Boolean muted = true;
        if (lMS.audioTracks.size() > 0) {
            AudioTrack lAudioTrack = lMS.audioTracks.get(0);
            muted = lAudioTrack.enabled() ? false : true;
        }
        return muted;
    }

    /**
     * Posted to the main thread: enables or disables the first local audio track, then sends each
     * connected peer a mute or unmute message whose payload names audio.
     */
    public void setLocalAudioMuted(final Boolean localAudioMuted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lMS.audioTracks.size() > 0) {
                    AudioTrack lAudioTrack = lMS.audioTracks.get(0);
                    lAudioTrack.setEnabled(localAudioMuted ? false : true);
                    if (peerConnections != null && peerConnections.size() > 0) {
                        Iterator<Map.Entry<String, PeerConnection>> it = peerConnections.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, PeerConnection> pair = it.next();
                            String peerID = pair.getKey();
                            try {
                                // Message shape: to, type mute or unmute, and payload.name naming
                                // the track kind.
                                JSONObject json = new JSONObject();
                                json.put("to",peerID);
                                json.put("type",localAudioMuted ? "mute" : "unmute");
                                JSONObject payload = new JSONObject();
                                payload.put("name","audio");
                                json.put("payload", payload);
                                signaling.sendRTCMessage(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });

    }

    /**
     * As localAudioMuted, for the first video track; an audio-only session therefore reports video
     * as muted.
     */
    public Boolean localVideoMuted() {
        Boolean muted = true;
        if (lMS.videoTracks.size() > 0) {
            VideoTrack lVideoTrack = lMS.videoTracks.get(0);
            muted = lVideoTrack.enabled() ? false : true;
        }
        return muted;
    }

    /**
     * Same message flow as setLocalAudioMuted with payload name video, but it runs on the caller's
     * thread instead of being posted, and does nothing without a local video track.
     */
    public void setLocalVideoMuted(final Boolean localVideoMuted) {
        if (lMS != null && lMS.videoTracks != null && lMS.videoTracks.size() > 0) {
            VideoTrack lVideoTrack = lMS.videoTracks.get(0);
            lVideoTrack.setEnabled(localVideoMuted ? false : true);
            if (peerConnections != null && peerConnections.size() > 0) {
                Iterator<Map.Entry<String, PeerConnection>> it = peerConnections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, PeerConnection> pair = it.next();
                    String peerID = pair.getKey();
                    try {
                        JSONObject json = new JSONObject();
                        json.put("to",peerID);
                        json.put("type",localVideoMuted ? "mute" : "unmute");
                        JSONObject payload = new JSONObject();
                        payload.put("name","video");
                        json.put("payload", payload);
                        signaling.sendRTCMessage(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Posted to the main thread; only camera capturers can switch, and the null handler means no
     * completion is reported.
     */
    public void switchCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer == null || lMS == null || lMS.videoTracks.size() == 0) return;
                if (videoCapturer instanceof CameraVideoCapturer) {
                    CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
                    cameraVideoCapturer.switchCamera(null);
                }
            }
        });
    }

    /**
     * Releases everything in dependency order: it detaches from signaling and drops the delegate
     * so no new callbacks reach the app, closes and disposes each connection, then disposes
     * tracks, stream, sources and capturer, and the factory last since the others came from it.
     * Setting peerConnections to null makes callbacks already queued on the main thread return
     * early.
     */
    public void tearDown() {
        if (signaling != null) signaling.setDelegateRTC(null);
        delegate = null;

        if (peerConnections != null && peerConnections.size() > 0) {
            Iterator<Map.Entry<String, PeerConnection>> it = peerConnections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PeerConnection> pair = it.next();
                PeerConnection peer = pair.getValue();
                if (peerToRoleMap.has(pair.getKey())) peerToRoleMap.remove(pair.getKey());
                peer.removeStream(lMS);
                peer.close();
                peer.dispose();
                // Removal goes through the iterator so the map can change during the loop.
                it.remove();
            }
            peerConnections.clear();
        }
        remoteStreams.clear();
        peerConnections = null;

        if (lMS != null) {
            if (lMS.audioTracks.size() > 0) {
                AudioTrack currentTrack = lMS.audioTracks.get(0);
                lMS.removeTrack(currentTrack);
                currentTrack.dispose();
            }
            if (lMS.videoTracks.size() > 0) {
                VideoTrack currentTrack = lMS.videoTracks.get(0);
                lMS.removeTrack(currentTrack);
                currentTrack.dispose();
            }
            lMS.dispose();
        }
        lMS = null;

        if (audioSource != null) audioSource.dispose();
        audioSource = null;

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupted stop is rethrown unchecked, and the releases below are then not
                // reached.
                throw new RuntimeException(e);
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) videoSource.dispose();
        videoSource = null;

        // Disposed after every track, source and connection it created.
        if (factory != null) {
            factory.dispose();
        }
        factory = null;

        peerToRoleMap = null;
        if (peerToICEMap != null) peerToICEMap.clear();
        peerToICEMap = null;
        if (peerToIceGathering != null) peerToIceGathering.clear();
        peerToIceGathering = null;

        if (iceServers != null) iceServers.clear();
        iceServers = null;

    }

    /**
     * One instance per offer, answer or remote description, holding the peer it belongs to;
     * setLocalDescription reuses the creating instance, so creating and then setting a local
     * description both report through the same peer ID.
     */
    private class SDPObserver implements SdpObserver {
        private final String peerID;

        SDPObserver(String peerID) {
            this.peerID = peerID;
        }

        /**
         * Munges the new local SDP by swapping the two payload tokens and preferring the chosen
         * video and ISAC audio codecs, stores it as localSdp, sets it on the connection and then
         * caps the video sender. Start bitrates are not written here; only received offers get
         * them.
         */
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // peerConnections is null after tearDown, and a removed peer has no
                    // connection, so callbacks arriving late stop here.
                    if (peerID == null || peerConnections == null) return;
                    PeerConnection peer = peerConnections.get(peerID);
                    if (peer == null) return;
                    // Swap the order of payload types 111 and 103
                    String newSDP = sdp.description.replace("111 103","103 111");
                    if (allowVideo && videoCodec != GardaFenVideoCodec.DEFAULT) {
                        newSDP = preferCodec(newSDP, videoCodecStr, false);
                    }
                    if (audioCodec == GardaFenAudioCodec.ISAC) {
                        newSDP = preferCodec(newSDP, audioCodecStr, true);
                    }
                    localSdp = new SessionDescription(sdp.type, newSDP);
                    peer.setLocalDescription(SDPObserver.this, localSdp);
                    // Queued behind this runnable, so the cap is applied on a later main-thread
                    // turn, to the sender last found by findVideoSender.
                    setVideoMaxBitrate(videoBitRateInt);
                }
            });
        }

        /**
         * Runs after each local or remote description is set and branches on the connection's
         * signaling state: a local offer is sent, a remote offer is answered, and the STABLE state
         * sends the local answer when this side is the receiver. Queued candidates are flushed
         * first.
         */
        @Override
        public void onSetSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (peerID == null || peerConnections == null) return;
                    PeerConnection peer = peerConnections.get(peerID);
                    if (peer == null) return;

                    // Queued candidates are flushed only while gathering is in progress; in other
                    // states they stay in peerToICEMap.
                    if (peerToIceGathering.get(peerID) == PeerConnection.IceGatheringState.GATHERING) {
                        ArrayList<IceCandidate> ics = peerToICEMap.get(peerID);
                        if (ics != null && ics.size() > 0) {
                            for (IceCandidate ic : ics) {
                                peer.addIceCandidate(ic);
                            }
                            peerToICEMap.remove(peerID);
                        }
                    }

                    // Reached after createOffer and setLocalDescription: the offer SDP is
                    // forwarded to the peer.
                    if (peer.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("to",peerID);
                            json.put("roomType",VIDEO_TRACK_TYPE);
                            json.put("type","offer");
                            JSONObject payload = new JSONObject();
                            payload.put("type","offer");
                            payload.put("sdp",peer.getLocalDescription().description);
                            json.put("payload", payload);
                            signaling.sendRTCMessage(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (peer.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER){
                        // Drop the constraints added after the two offer constraints before answering
                        if (pcConstraints.mandatory.size() > 3){
                            // Worked: with 4 pairs, the first remove(2) drops
                            // internalSctpDataChannels and shifts the DTLS pair to index 2, so the
                            // second remove(2) drops it, leaving the two offer pairs.
                            pcConstraints.mandatory.remove(2);
                            pcConstraints.mandatory.remove(2);
                        } else if (pcConstraints.mandatory.size() > 2){
                            pcConstraints.mandatory.remove(2);
                        }
                        // The same observer receives the answer, so onCreateSuccess and then
                        // onSetSuccess run again for this peer.
                        peer.createAnswer(SDPObserver.this, pcConstraints);
                    } else if (peer.signalingState() == PeerConnection.SignalingState.STABLE) {
                        try {
                            // getString throws when the peer has no role, and the catch below
                            // absorbs it.
                            String role = peerToRoleMap.getString(peerID);
                            if (role.equals(MTPeerConnectionRoleReceiver)) {
                                JSONObject json = new JSONObject();
                                json.put("to",peerID);
                                json.put("roomType",VIDEO_TRACK_TYPE);
                                json.put("type","answer");
                                JSONObject payload = new JSONObject();
                                payload.put("type","answer");
                                payload.put("sdp",peer.getLocalDescription().description);
                                json.put("payload", payload);
                                signaling.sendRTCMessage(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onSetFailure(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Per-connection observer holding its peer ID; its callbacks arrive on a WebRTC thread, and
     * most are posted to the main thread before touching shared state.
     */
    private class PCObserver implements PeerConnection.Observer {
        private final String peerID;

        PCObserver(String peerID) {
            this.peerID = peerID;
        }

        /**
         * Sends each locally gathered candidate to the peer; sdpMLineIndex goes out as a string,
         * and GardaFenRTCICECandidate reads it back with getInt, which org.json coerces from a
         * numeric string.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("to",peerID);
                        json.put("roomType",VIDEO_TRACK_TYPE);
                        json.put("type","candidate");
                        JSONObject payload = new JSONObject();
                        JSONObject c = new JSONObject();
                        c.put("sdpMid",candidate.sdpMid);
                        c.put("sdpMLineIndex",""+candidate.sdpMLineIndex);
                        c.put("candidate",candidate.sdp);
                        payload.put("candidate",c);
                        json.put("payload", payload);
                        signaling.sendRTCMessage(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // This callback is not posted to the main thread. It reports failure for this
            // observer's peer.
            if (newState == PeerConnection.IceConnectionState.FAILED) {
                // The message carries only to and type, with no payload.
                try {
                    JSONObject json = new JSONObject();
                    json.put("to",peerID);
                    json.put("type","iceFailed");
                    signaling.sendRTCMessage(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // The gathering state is recorded under this observer's peer, which addICECandidate and
            // onSetSuccess later look up by peer ID.
            peerToIceGathering.put(peerID, newState);
        }

        /**
         * Posted to the main thread; null streams are ignored, and an earlier stream for the same
         * peer is replaced.
         */
        @Override
        public void onAddStream(final MediaStream stream) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (stream != null) {
                        // The stream is stored under this observer's peer so that mute messages
                        // and removal can find it by that ID.
                        remoteStreams.put(peerID,stream);
                        if (delegate != null) {
                            delegate.GardaFenAddedRemoteStream(stream);
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Adds a received candidate to the peer's connection or, while that peer's gathering state is
     * NEW, queues it in peerToICEMap for onSetSuccess. A null state, before any gathering
     * callback, is not NEW, so the candidate goes straight in. Candidates for unknown peers are
     * dropped.
     */
    private void addICECandidate(IceCandidate ic, String from) {
        PeerConnection peer = peerConnections.get(from);
        if (peer == null) return;
        // Candidates arriving before gathering has started are queued
        if (peerToIceGathering.get(from) == PeerConnection.IceGatheringState.NEW) {
            ArrayList<IceCandidate> ics = peerToICEMap.get(from);
            // An existing empty list is replaced by a new one; otherwise the candidate is appended
            // to the queued list.
            if (ics == null || ics.size() == 0) {
                ics = new ArrayList<IceCandidate>();
            }
            ics.add(ic);
            peerToICEMap.put(from, ics);
        } else {
            peer.addIceCandidate(ic);
        }
    }

    /**
     * Applies a received description through a fresh SDPObserver for that peer, whose onSetSuccess
     * then answers an offer or settles after an answer. Offers mark the sender as receiver first,
     * so the later STABLE branch knows to send the answer.
     */
    private void setRemoteDescription(SessionDescription remoteSDP, String from, Boolean isReceiver) {
        if (from == null) return;
        PeerConnection peer = peerConnections.get(from);
        // No connection: the peer was removed, or its connection could not be made.
        if (peer == null) return;
        if (isReceiver) {
            try {
                peerToRoleMap.put(from, MTPeerConnectionRoleReceiver);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        currentPeerID = from;
        peer.setRemoteDescription(new SDPObserver(from),remoteSDP);
    }

    /**
     * Posted to the main thread; needs from and payload.candidate with sdpMid, sdpMLineIndex and
     * candidate, and ignores messages lacking from or payload.
     */
    @Override
    public void GardaFenRTCICECandidate(final JSONObject o) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // peerConnections is null after tearDown, so a message arriving late stops here.
                if (peerConnections == null) return;
                if (o != null && o.has("from") && o.has("payload")) {
                    try {
                        JSONObject payload = o.getJSONObject("payload");
                        if (payload.has("candidate")) {
                            JSONObject c = payload.getJSONObject("candidate");
                            IceCandidate ic = new IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate"));
                            addICECandidate(ic, o.getString("from"));
                        }
                    } catch (NumberFormatException nfe) {

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Posted to the main thread; wraps payload.sdp as an ANSWER and applies it to the existing
     * connection of from without setting a role, so that peer keeps its initiator role.
     */
    @Override
    public void GardaFenSDPAnswer(final JSONObject o) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnections == null) return;
                if (o != null && o.has("from") && o.has("payload")) {
                    try {
                        JSONObject payload = o.getJSONObject("payload");
                        SessionDescription sd = new SessionDescription(SessionDescription.Type.ANSWER, payload.getString("sdp"));
                        setRemoteDescription(sd, o.getString("from"),false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Posted to the main thread: creates or replaces the connection for from, munges the remote
     * offer and applies it with the receiver role. Munging zeroes the data-channel m-line port,
     * prefers the chosen codecs, writes start bitrates for the three video codecs when video is
     * on, and always writes Opus's average bitrate.
     */
    @Override
    public void GardaFenSDPOffer(final JSONObject o) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (peerConnections == null) return;
                if (o != null && o.has("from") && o.has("payload")) {
                    try {
                        addPeerConnectionForID(o.getString("from"));
                        JSONObject payload = o.getJSONObject("payload");
                        String sdp = payload.getString("sdp");
                        String regex = "m=application \\d+ DTLS/SCTP 5000";
                        // In SDP a port of 0 rejects that media section, so the offered data
                        // channel is declined.
                        sdp = sdp.replaceAll(regex,"m=application 0 DTLS/SCTP 5000");
                        if (allowVideo && videoCodec != GardaFenVideoCodec.DEFAULT) {
                            sdp = preferCodec(sdp, videoCodecStr, false);
                        }
                        if (audioCodec == GardaFenAudioCodec.ISAC) {
                            sdp = preferCodec(sdp, audioCodecStr, true);
                        }
                        if (allowVideo) {
                            // Worked, MEDIUM video and LOW audio: each present video codec gets
                            // x-google-start-bitrate=1000, and Opus gets maxaveragebitrate=32000.
                            sdp = setStartBitrate(VIDEO_CODEC_VP8, true, sdp, videoBitRateInt);
                            sdp = setStartBitrate(VIDEO_CODEC_VP9, true, sdp, videoBitRateInt);
                            sdp = setStartBitrate(VIDEO_CODEC_H264, true, sdp, videoBitRateInt);
                        }
                        sdp = setStartBitrate(AUDIO_CODEC_OPUS, false, sdp, audioBitRateInt);
                        SessionDescription sd = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                        setRemoteDescription(sd, o.getString("from"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Posted so the removal runs on the main thread with the other map updates.
     */
    @Override
    public void GardaFenRemovePeerConnection(final String peerID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removePeerConnectionForID(peerID);
            }
        });
    }

    /**
     * Applies a peer's mute notice to its stored remote stream: track audio toggles the first
     * audio track when one exists, and any other case toggles the first video track. type mute
     * disables, any other type enables. Unknown peers are ignored.
     */
    @Override
    public void GardaFenSetAudioVideoMuted(final String peerID, final String track, final String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaStream rMS = remoteStreams.get(peerID);
                if (rMS != null) {
                    if (track.equals("audio") && rMS.audioTracks.size()>0) {
                        if (type.equals("mute")) rMS.audioTracks.get(0).setEnabled(false);
                        else rMS.audioTracks.get(0).setEnabled(true);
                    } else if (rMS.videoTracks.size()>0) {
                        if (type.equals("mute")) rMS.videoTracks.get(0).setEnabled(false);
                        else rMS.videoTracks.get(0).setEnabled(true);
                    }
                }
            }
        });

    }

    /**
     * Posted; stops the camera only while it runs, leaving track and source in place for
     * startVideoCapturer. An interrupted stop is printed and the capturer is still marked stopped.
     */
    public void stopVideoCapturer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    videoCapturerStopped = true;
                }
            }
        });

    }

    /**
     * Restarts capture at the configured size and rate, but only after a stop.
     */
    public void startVideoCapturer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoCapturerStopped) {
                    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                    videoCapturerStopped = false;
                }
            }
        });

    }

    /**
     * Posted to the main thread; sets maxBitrateBps on every encoding of localVideoSender and
     * writes the parameters back. Does nothing after tearDown, without a video sender, or when the
     * sender has no encodings. Worked: 1000 kbps becomes 1000000 bps; null lifts the cap.
     */
    private void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        runOnUiThread(new Runnable(){
            @Override public void run(){
                if (peerConnections == null || localVideoSender == null) {
                    return;
                }
                RtpParameters parameters = localVideoSender.getParameters();
                if (parameters.encodings.size() == 0) {
                    return;
                }
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    // Null value means no limit.
                    encoding.maxBitrateBps =
                            maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
                }
                localVideoSender.setParameters(parameters);
            }
        });
    }

    /**
     * Adds a bitrate parameter for the first rtpmap line of codec, either appended to that
     * payload's existing fmtp line or as a new fmtp line right after the rtpmap line. Video writes
     * x-google-start-bitrate in kbps, audio writes maxaveragebitrate in bps. Without an rtpmap for
     * codec the SDP is returned unchanged; otherwise it is rebuilt with CRLF after every line.
     */
    private static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;

        // Worked: a=rtpmap:100 VP8/90000 matches with group 1 = 100; the optional trailing CR
        // covers lines that still end with one after the CRLF split.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);

        int i;
        for(i = 0; i < lines.length; ++i) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }

        if (codecRtpMap == null) {
            return sdpDescription;
        } else {
            // Only an fmtp line for this payload whose first parameter is name=digits counts; for
            // example a=fmtp:100 x=1 becomes a=fmtp:100 x=1; x-google-start-bitrate=1000.
            regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
            String bitrateSet;
            codecPattern = Pattern.compile(regex);

            for(i = 0; i < lines.length; ++i) {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    if (isVideoCodec) {
                        lines[i] = lines[i] + "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                    } else {
                        lines[i] = lines[i] + "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + bitrateKbps * BPS_IN_KBPS;
                    }
                    sdpFormatUpdated = true;
                    break;
                }
            }
            StringBuilder newSdpDescription = new StringBuilder();
            for(i = 0; i < lines.length; ++i) {
                newSdpDescription.append(lines[i]).append("\r\n");
                // With no matching fmtp line, the new one goes directly after the rtpmap line,
                // such as a=fmtp:100 x-google-start-bitrate=1000.
                if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                    if (isVideoCodec) {
                        bitrateSet = "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                    } else {
                        bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "=" + bitrateKbps * BPS_IN_KBPS;
                    }
                    newSdpDescription.append(bitrateSet).append("\r\n");
                }
            }
            return newSdpDescription.toString();
        }
    }

    /**
     * Moves codec's payload type to the front of the format list on the first video or audio
     * m-line; if either that m-line or a matching rtpmap is absent, the SDP is returned as is.
     * Worked: m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 with the codec at 100 becomes m=video 9
     * UDP/TLS/RTP/SAVPF 100 96 98.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;

        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";

        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        // The scan stops once both are found; the first rtpmap matching codec is used wherever it
        // sits, even before the m-line.
        for(int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); ++i) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }

        if (mLineIndex != -1 && codecRtpMap != null) {
            String[] origMLineParts = lines[mLineIndex].split(" ");
            // Only m-lines with at least one format after media, port and protocol are rewritten;
            // the SDP is rejoined with CRLF either way.
            if (origMLineParts.length > 3) {
                StringBuilder newMLine = new StringBuilder();
                int origPartIndex = 0;
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(codecRtpMap);

                for(; origPartIndex < origMLineParts.length; ++origPartIndex) {
                    if (!origMLineParts[origPartIndex].equals(codecRtpMap)) {
                        newMLine.append(" ").append(origMLineParts[origPartIndex]);
                    }
                }

                lines[mLineIndex] = newMLine.toString();
            }
            StringBuilder newSdpDescription = new StringBuilder();
            for (String line : lines) {
                newSdpDescription.append(line).append("\r\n");
            }
            sdpDescription = newSdpDescription.toString();
        }

        return sdpDescription;
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the main thread; other contexts
     * always post it to the main looper, so it runs on a later turn.
     */
    private void runOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

    }

}
