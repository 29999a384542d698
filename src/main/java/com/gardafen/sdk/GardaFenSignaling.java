/*
 * Keeps one Socket.IO client connection for the SDK and translates between app calls and named
 * socket events. Outgoing calls build JSONObject bodies and emit them. Many of them pass an Ack
 * whose reply is turned into a plain callback value. Incoming "message" events are sorted by their
 * "type" field and sent to one of two delegates: the public app delegate, or the package-private
 * RTC delegate. Room joining runs request_turn and then join, and stores the TURN list, the room
 * name and the client map. turns(), peers() and leaveRoom later read that stored state. The
 * constructor only builds the socket. connectToServer stores the id hash and source and then
 * connects.
 */
package com.gardafen.sdk;

import android.webkit.MimeTypeMap;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketIOException;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardaFenSignaling {
    /**
     * Assigned only when a join ack carries "clients". leaveRoom sends it in "leftRoom", passes it
     * to GardaFenDidLeaveRoom, and then resets it to an empty string.
     */
    private String roomName;
    /**
     * Set by initializeSocket and set to null by destroySocket. isConnected() treats a null socket
     * as not connected, so methods guarded by it skip work after destruction.
     */
    private Socket mSocket;
    /**
     * Stored by connectToServer. When it is non-empty, the connect and reconnect listeners run
     * init_user instead of reporting the socket id straight away.
     */
    private String mIdHash;
    /**
     * Stored by connectToServer and copied into the call, text-message, group-creation and
     * chat-room payloads as "source".
     */
    private String source;

    /**
     * The "clients" object from the last join ack, keyed by peer id. The remove listener deletes
     * entries, leaveRoom walks its keys and then replaces it with an empty object, and peers()
     * serializes it.
     */
    private JSONObject currentClients;
    /**
     * The second ack argument of request_turn. It is kept even if the following join fails, so
     * turns() can still return it.
     */
    private JSONObject turnServerList;
    /**
     * Backs isConnecting(). The listener callbacks write it, and no other code reads it.
     */
    private boolean isConnecting;

    /**
     * The app-facing listener for connection state, call signalling, room membership, chat text,
     * group events, delivery notices and file-transfer messages.
     */
    public interface GardaFenSignalingDelegate {
        void GardaFenDidConnected(String sessionID);
        void GardaFenDidFailedConnect(String error);
        void GardaFenCallTo(GardaFenCallType callType, String toId, String toName, String room);
        void GardaFenDidCancelCall(String fromName, String room);
        void GardaFenDidRejectCall(String fromName);
        void GardaFenDidJoinRoom(String room);
        void GardaFenDidFailedJoinRoom(String error);
        void GardaFenDidLeaveRoom(String room);
        void GardaFenDidReceivedMessage(JSONObject data);
        void GardaFenDidDisconnected();
        void GardaFenFileSent(JSONObject data);
        void GardaFenFileReceived(JSONObject data);
        void GardaFenFileList(JSONObject data);
        void GardaFenFileTransferError(JSONObject data);
        void GardaFenDidDeliveredMessage(JSONObject data);
        void GardaFenDidCalledFrom(JSONObject data);
        void GardaFenEventGroup(JSONObject data);
    }

    /**
     * Package-private so that only classes in this package can receive SDP offers and answers, ICE
     * candidates, mute changes and peer-removal requests through setDelegateRTC.
     */
    interface GardaFenSignalingDelegateRTC {
        void GardaFenSDPAnswer(JSONObject data);
        void GardaFenSDPOffer(JSONObject data);
        void GardaFenRTCICECandidate(JSONObject data);
        void GardaFenRemovePeerConnection(String peerId);
        void GardaFenSetAudioVideoMuted(String peerId, String name, String type);
    }

    /**
     * callTo turns this into the wire "type" string: AUDIO becomes "audio", and any other value
     * becomes "video".
     */
    public enum GardaFenCallType {
        GardaFenCallTypeAUDIO,
        GardaFenCallTypeVIDEO
    }

    /**
     * Either delegate may be null. Every call site checks for null first, so removing a delegate
     * only silences its events.
     */
    private GardaFenSignalingDelegate delegate;
    private GardaFenSignalingDelegateRTC delegateRTC;

    /**
     * Called when the server reports a peer gone: the RTC side drops that peer's connection, then
     * the peer is removed from currentClients so leaveRoom will not try to remove it again. This
     * client stays in the room with the other peers.
     */
    private Emitter.Listener removeListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                try {
                    JSONObject data = (JSONObject)args[0];
                    if (data.has("id")) {
                        if (delegateRTC != null) delegateRTC.GardaFenRemovePeerConnection(data.getString("id"));
                        currentClients.remove(data.getString("id"));
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    };

    /**
     * Dispatches each incoming "message" by its "type" string. Types not matched below are
     * ignored. A JSONException raised while reading fields, such as a reject_call without
     * "payload", is printed and that message is dropped.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0 && args[0] != null) {
                try {
                    JSONObject data = (JSONObject) args[0];

                    // isNull is true both for a missing key and for JSON null, so the getString
                    // calls below never see an absent "type".
                    if (data.isNull("type")) return;

                    // Both chat kinds reach the same callback; the receiver can tell them apart by
                    // reading data's "type" again.
                    if (data.getString("type").equals("text") || data.getString("type").equals("text-group")) {
                        if (delegate != null) delegate.GardaFenDidReceivedMessage(data);
                    } else if (data.getString("type").equals("event-group")) {
                        if (delegate != null) delegate.GardaFenEventGroup(data);
                    } else if (data.getString("type").equals("candidate")) {
                        // Candidate, answer and offer messages are forwarded whole, but only when
                        // "payload" is present; otherwise they are discarded without notice.
                        if (delegateRTC != null && data.has("payload")) {
                            delegateRTC.GardaFenRTCICECandidate(data);
                        }
                    } else if (data.getString("type").equals("answer")) {
                        if (delegateRTC != null && data.has("payload")) {
                            delegateRTC.GardaFenSDPAnswer(data);
                        }
                    } else if (data.getString("type").equals("offer")) {
                        if (delegateRTC != null && data.has("payload")) {
                            delegateRTC.GardaFenSDPOffer(data);
                        }
                    } else if (data.getString("type").equals("mute") || data.getString("type").equals("unmute")) {
                        // The peer id comes from top-level "from", the name from payload "name",
                        // and the type string ("mute" or "unmute") is passed as received. If
                        // payload has no "name", getString throws and the catch below drops the
                        // message.
                        if (delegateRTC != null && data.has("from") && data.has("payload")) {
                            JSONObject payload = data.getJSONObject("payload");
                            delegateRTC.GardaFenSetAudioVideoMuted(data.getString("from"), payload.getString("name"), data.getString("type"));
                        }
                    } else if (data.getString("type").equals("audio") || data.getString("type").equals("video")) {
                        // Incoming call invitations arrive with the same "audio" or "video" type
                        // strings that callTo emits.
                        if (delegate != null) delegate.GardaFenDidCalledFrom(data);
                    } else if (data.getString("type").equals("reject_call")) {
                        if (delegate != null) {
                            // getJSONObject throws when "payload" is missing. The catch below
                            // absorbs it, so the delegate is not called.
                            JSONObject payload = data.getJSONObject("payload");
                            if (!payload.isNull("fromName")) {
                                delegate.GardaFenDidRejectCall(payload.getString("fromName"));
                            }
                        }
                    } else if (data.getString("type").equals("cancel_call")) {
                        if (delegate != null) {
                            JSONObject payload = data.getJSONObject("payload");
                            // Both "fromName" and "room" must be present; if either is missing,
                            // the cancel is dropped.
                            if (!payload.isNull("fromName") && !payload.isNull("room")) {
                                delegate.GardaFenDidCancelCall(payload.getString("fromName"), payload.getString("room"));
                            }
                        }
                    } else if (data.getString("type").equals("requesttransfer")) {
                        // The file-transfer types mirror the senders below: "requesttransfer" maps
                        // to FileSent, "datatransfer" to FileReceived and "file" to FileList. This
                        // matches what requestTransfer, dataTransfer and sendFileInfo emit.
                        if (delegate != null) delegate.GardaFenFileSent(data);
                    } else if (data.getString("type").equals("file-error")) {
                        if (delegate != null) delegate.GardaFenFileTransferError(data);
                    } else if (data.getString("type").equals("datatransfer")) {
                        if (delegate != null) delegate.GardaFenFileReceived(data);
                    } else if (data.getString("type").equals("file")) {
                        if (delegate != null) delegate.GardaFenFileList(data);
                    } else if (data.getString("type").equals("delivered")) {
                        if (delegate != null) delegate.GardaFenDidDeliveredMessage(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds a fresh socket without connecting it; connectToServer calls connect(). If IO.socket
     * throws URISyntaxException, the method returns null, and every isConnected() check then
     * reports false.
     */
    private Socket initializeSocket() {
        if (mSocket != null) {
            // destroySocket also clears both delegates, so any delegate set before this runs would
            // be lost. The only caller is the constructor, where both are still null.
            destroySocket();
        }

        IO.Options opts = new IO.Options();
        // With forceNew false, IO.socket may reuse an existing Manager for the same URL instead of
        // opening a separate connection.
        opts.forceNew = false;
        opts.reconnection = true;
        // Reconnection is left to the Socket.IO client with the attempt count and delay given
        // here. No code in this class retries on its own.
        opts.reconnectionAttempts = 99999999;
        opts.reconnectionDelay = 8; // 8 ms
        opts.secure = Configure.SOCKET_SECURE;

        this.isConnecting = false;

        try {
            mSocket = IO.socket((Configure.SOCKET_SECURE ? "https://" : "http://") + Configure.SOCKET_HOST + ":" + Configure.SOCKET_PORT + "/",
                    opts);
            // On every (re)connect the user is re-registered when an id hash is known;
            // GardaFenDidConnected then only fires if "init_user" acks "success". Without an id
            // hash it fires directly with the socket id.
            mSocket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Clearing the flag here covers both the first connection and connections
                    // re-established by the client.
                    GardaFenSignaling.this.isConnecting = false;
                    if (mIdHash != null && mIdHash.length() > 0) {
                        initializeUser(delegate);
                    }
                    else if (delegate != null) {
                        delegate.GardaFenDidConnected(mSocket.id());
                    }
                }
            });

            mSocket.on("connecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = true;
                }
            });

            mSocket.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = true;
                }
            });

            // Repeats the connect listener's branch. This listener does not touch isConnecting,
            // which the connect listener clears.
            mSocket.on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    if (mIdHash != null && mIdHash.length() > 0) {
                        initializeUser(delegate);
                    }
                    else if (delegate != null) {
                        delegate.GardaFenDidConnected(mSocket.id());
                    }
                }
            });

            // Only the flag and the delegate are updated. Room state such as currentClients and
            // roomName is kept until leaveRoom.
            mSocket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = false;
                    if (delegate != null) delegate.GardaFenDidDisconnected();
                }
            });

            mSocket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = false;
                    if (delegate != null) {
                        // Stays empty when the first argument is neither SocketIOException nor
                        // EngineIOException. The delegate is still told, with an empty string.
                        String errStr = "";

                        if (args != null && args[0] != null) {
                            try {
                                if (args[0] instanceof SocketIOException) {
                                    SocketIOException err = (SocketIOException) args[0];
                                    errStr = err.getMessage();
                                }
                                else if (args[0] instanceof EngineIOException) {
                                    EngineIOException err = (EngineIOException) args[0];
                                    errStr = err.getMessage();
                                }
                            }
                            catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        }

                        delegate.GardaFenDidFailedConnect(errStr);
                    }
                }
            });

            // A timeout is reported through the same failure callback as connect_error, with a
            // fixed message in place of an exception text.
            mSocket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = false;
                    if (delegate != null) {
                        delegate.GardaFenDidFailedConnect("connection timeout");
                    }
                }
            });

            // Reconnect errors and final reconnect failure only clear the flag; neither one
            // reaches the delegate.
            mSocket.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = false;
                }
            });

            mSocket.on("reconnect_failed", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GardaFenSignaling.this.isConnecting = false;
                }
            });

            // Both listeners are fields, so they stay the same objects across calls. mSocket.off()
            // in destroySocket removes them along with the inline listeners.
            mSocket.on("remove", removeListener);
            mSocket.on("message", messageListener);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return mSocket;
    }

    // init
    public GardaFenSignaling() {
        // The socket is created but not connected. Set the delegate before connectToServer to
        // receive the first GardaFenDidConnected.
        mSocket = this.initializeSocket();
    }

    public String getVersion() {
        return Configure.MT_SDK_VERSION;
    }

    // delegate
    public void setDelegate(GardaFenSignalingDelegate event) {
        this.delegate = event;
    }

    public GardaFenSignalingDelegate getDelegate() {
        return this.delegate;
    }

    void setDelegateRTC(GardaFenSignalingDelegateRTC event) {
        this.delegateRTC = event;
    }

    public void removeDelegate() {
        this.delegate = null;
    }

    public void removeDelegateRTC() {
        this.delegateRTC = null;
    }

    // connect, and disconnect
    public void connectToServer(String idHash, String source) {
        this.mIdHash = idHash;
        this.source = source;

        if (mSocket != null) {
            if (mSocket.connected()) {
                if (mIdHash != null && mIdHash.length() > 0) {
                    initializeUser(null); // no delegate callback
                }
            }
            else if (!mSocket.connected()) {
                mSocket.connect();
            }
        }
    }

    public Boolean isConnected() {
        return (mSocket != null && mSocket.connected());
    }

    /**
     * Set true by "connecting"/"reconnecting" and cleared on connect, disconnect or any connect
     * error.
     */
    public Boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Joins the room as creator (isCreated true), so an empty client list does not fail the join.
     * Only after the join ack succeeds does it emit the invitation "message" with type "audio" or
     * "video". If not connected, the callback gets false at once and nothing is sent.
     */
    public void callTo(final String toId, final String toName,
                       final String fromIdHash, final String fromId, final String fromName, final String fromAvatar,
                       final GardaFenCallType callType, final String room, final SuccessCallback callback) {

        if (!this.isConnected()) {
            if (callback != null) callback.OnSuccess(false);
            return;
        }

        // Captured now because the join ack arrives later, and connectToServer could replace
        // this.source in between.
        final String source = this.source;

        joinRoom(room, true, new SuccessCallback() {
            @Override
            public void OnSuccess(boolean success) {
                if (success) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("to", toId);
                        params.put("type", callType == GardaFenCallType.GardaFenCallTypeAUDIO ? "audio" : "video");

                        JSONObject payload = new JSONObject();
                        payload.put("fromEncryptId", fromIdHash);
                        payload.put("fromId", fromId);
                        payload.put("fromName", fromName);
                        payload.put("fromAvatar", fromAvatar);
                        payload.put("toName", toName);
                        payload.put("room", room);
                        payload.put("source", source);

                        params.put("payload", payload);

                        mSocket.emit("message", params);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after the emit attempt inside the join success branch, so
                    // GardaFenCallTo and the callback follow the invitation.
                    if (delegate != null) delegate.GardaFenCallTo(callType, toId, toName, room);
                    if (callback != null) callback.OnSuccess(true);
                } else {
                    if (callback != null) callback.OnSuccess(false);
                }
            }
        });
    }

    /**
     * Sends the reject_call message the other side's messageListener handles. That side needs
     * payload "fromName". When disconnected, nothing is sent and there is no callback.
     */
    public void rejectCall(String toSessionId, String fromName) {
        if (isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("to", toSessionId);
                params.put("type", "reject_call");

                JSONObject payload = new JSONObject();
                payload.put("fromName", fromName);
                params.put("payload", payload);

                mSocket.emit("message", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the cancel_call message the receiver handles, which needs payload "fromName" and
     * "room". is_group goes as the string "1" or "0", the same flag convention as the other
     * methods.
     */
    public void cancelCall(String toIdHash, String fromIdHash, String fromName, boolean isGroup, String room) {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("to", toIdHash);
                params.put("type", "cancel_call");

                JSONObject payload = new JSONObject();
                payload.put("fromEncryptId", fromIdHash);
                payload.put("fromName", fromName);
                payload.put("room", room);
                payload.put("is_group", isGroup ? "1" : "0");

                params.put("payload", payload);

                mSocket.emit("message", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without calling the callback when disconnected or when group_name is empty. The
     * ack's first argument is cast to JSONObject; with no reply, an empty JSONObject is passed
     * instead.
     */
    public void createGroup(String group_name, String group_avatar, String idHashs, String fromIdHash, String fromName, String fromEmail, String fromAvatar, final String callbackType, final ChatGroupCallback callback)
    {
        if (!isConnected() || group_name.length() == 0) return;

        try {
            JSONObject params = new JSONObject();
            params.put("group_name", group_name);
            params.put("group_avatar", group_avatar);
            params.put("user_ids", idHashs);
            params.put("user_id", fromIdHash);
            params.put("user_name", fromName);
            params.put("user_email", fromEmail);
            params.put("user_avatar", fromAvatar);
            // An empty callbackType is replaced by "group_code"; any other value is sent
            // unchanged.
            params.put("callback_type", callbackType.length() == 0 ? "group_code" : callbackType);
            params.put("source", this.source);

            mSocket.emit("createGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject o = new JSONObject();
                    if (args.length > 0 && args[0] != null) o = (JSONObject)args[0];
                    callback.onChatGroup(o);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a connection, a non-empty group_name and a non-empty group_id, and returns silently
     * otherwise. The ack reply is read as a String, and an empty string is passed when there is
     * none.
     */
    public void updateGroup(String group_id, String group_name, String group_avatar, String idHashs, String fromName, final ChatGroupCallback callback)
    {
        if (!isConnected() || group_name.length() == 0 || group_id.length() == 0) return;

        try {
            JSONObject params = new JSONObject();
            params.put("group_id", group_id);
            params.put("group_name", group_name);
            params.put("group_avatar", group_avatar);
            params.put("user_ids", idHashs);
            params.put("user_name", fromName);

            mSocket.emit("updateGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    String response = "";
                    if (args.length > 0 && args[0] != null) response = (String)args[0];
                    callback.onChatGroup(response);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only group_id must be non-empty. Like updateGroup, the callback receives the reply String,
     * or "" when there is none.
     */
    public void removeGroup(String group_id, String group_avatar, String fromName, final ChatGroupCallback callback)
    {
        if (!isConnected() || group_id.length() == 0) return;

        try {
            JSONObject params = new JSONObject();
            params.put("group_id", group_id);
            params.put("group_avatar", group_avatar);
            params.put("user_name", fromName);

            mSocket.emit("removeGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    String response = "";
                    if (args.length > 0 && args[0] != null) response = (String)args[0];
                    callback.onChatGroup(response);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most senders here, it has no isConnected() or empty-field check. The callback gets
     * the reply String, or "" when there is none.
     */
    public void joinGroup(String group_code, String fromIdHash, String fromName, final ChatGroupCallback callback)
    {
        try {
            JSONObject params = new JSONObject();
            params.put("group_code", group_code);
            params.put("user_id", fromIdHash);
            params.put("user_name", fromName);

            mSocket.emit("joinGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    String response = "";
                    if (args.length > 0 && args[0] != null) response = (String)args[0];
                    callback.onChatGroup(response);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The next_admin_id and next_admin_name values are forwarded as given. Nothing is sent when
     * disconnected or when group is empty.
     */
    public void exitGroup(String group, String fromName, String nextAdminIdHash, String nextAdminName, final ChatGroupCallback callback)
    {
        if (!isConnected() || group.length() == 0) return;

        try {
            JSONObject params = new JSONObject();
            params.put("group", group);
            params.put("user_name", fromName);
            params.put("next_admin_id", nextAdminIdHash);
            params.put("next_admin_name", nextAdminName);

            mSocket.emit("exitGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    String response = "";
                    if (args.length > 0 && args[0] != null) response = (String)args[0];
                    callback.onChatGroup(response);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ack's first argument is read as a JSONArray; with no reply, an empty JSONArray is
     * passed.
     */
    public void listGroup(String group, final ChatGroupCallback callback)
    {
        try {
            JSONObject params = new JSONObject();
            params.put("group", group);

            mSocket.emit("listGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0 && args[0] != null) ar = (JSONArray)args[0];
                    callback.onChatGroup(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply handling as listGroup, with the caller's id added as "user_id".
     */
    public void getGroup(String group, String idHash, final ChatGroupCallback callback)
    {
        try {
            JSONObject params = new JSONObject();
            params.put("group", group);
            params.put("user_id", idHash);

            mSocket.emit("getGroup", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray o = new JSONArray();
                    if (args.length > 0 && args[0] != null) o = (JSONArray)args[0];
                    callback.onChatGroup(o);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public joins pass isCreated false, so they fail with "The room is not permitted." when the
     * server returns no clients.
     */
    public void joinRoom(String room) {
        this.joinRoom(room, false, null);
    }

    public void joinRoom(String room, SuccessCallback callback) {
        this.joinRoom(room, false, callback);
    }

    /**
     * Uses isCreated true, which skips the empty-room check in the private joinRoom.
     */
    public void createRoom(String room) {
        this.joinRoom(room, true, null);
    }

    /**
     * Reads the second ack argument, not the first. The user counts as online only when
     * "is_online" equals the string "true". A missing value, any other value or a JSONException
     * yields false. Nothing is sent and no callback runs when disconnected.
     */
    public void checkUserStatus(String idHash, final CheckUserStatusCallback callback) {
        if (!this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("userId", idHash);

            mSocket.emit("user_status", params, new Ack() {
                @Override
                public void call(Object... args) {
                    Boolean isOnline = false;

                    try {
                        if (args.length > 1 && args[1] != null) {
                            JSONObject data = (JSONObject)args[1];
                            if (!data.isNull("is_online") && data.getString("is_online").equals("true")) {
                                isOnline = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onStatusChecked(isOnline);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The method emits "leave", asks the RTC delegate to drop every peer in
     * currentClients, emits "leftRoom" with the room name, and then clears the client map. The
     * delegate is told before roomName is cleared, so it receives the name of the room just left.
     * It does not check the connection first.
     */
    public void leaveRoom() {
        mSocket.emit("leave");

        if (currentClients != null && currentClients.length() > 0) {
            for (Iterator<String> iter = currentClients.keys(); iter.hasNext();) {
                String peerID = iter.next();
                if (delegateRTC != null) delegateRTC.GardaFenRemovePeerConnection(peerID);
                // Emits one further "leave" for each peer in the map.
                this.peerDisconnectedForID(peerID);
            }
        }

        // The room name is sent wrapped in a one-element JSONArray, not in an object.
        JSONArray params = new JSONArray();
        params.put(roomName);

        mSocket.emit("leftRoom", params);

        currentClients = new JSONObject();
        if (delegate != null) delegate.GardaFenDidLeaveRoom(roomName);
        roomName = "";
    }

    /**
     * Keeps the socket, its listeners and both delegates, so a later connectToServer can reconnect
     * the same socket.
     */
    public void disconnectSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    /**
     * off() removes every listener, and close() shuts the connection. Both delegates are cleared
     * too. initializeSocket is only called by the constructor, so after this a new
     * GardaFenSignaling is needed to connect again.
     */
    public void destroySocket() {
        if (mSocket != null) {
            mSocket.off();
            mSocket.close();
            mSocket = null;

            this.removeDelegate();
            this.removeDelegateRTC();
        }
    }

    // msg
    public void sendMessagesTo(String toId, String text, String fromIdHash, String fromName, String fromAvatar, boolean isGroup, String timestamp, String chatSession) {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("to", toId);
                params.put("type", isGroup ? "text-group" : "text");
                params.put("sess", chatSession);

                JSONObject payload = new JSONObject();
                payload.put("text", text);
                payload.put("fromEncryptId", fromIdHash);
                payload.put("fromName", fromName);
                payload.put("fromAvatar", fromAvatar);
                payload.put("time", timestamp);
                payload.put("source", this.source);

                params.put("payload", payload);

                mSocket.emit("message", params);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The offsets are sent as decimal strings (for example, 0 becomes "0"), while limit stays a
     * number. isNewMessages chooses between the getnewmessages and getmessages events. The reply
     * object is wrapped as element 0 of a new array, and an empty array means no reply. No
     * callback runs when disconnected.
     */
    public void getMessages(String idHash, String idHash2, boolean isGroup, int time_offset, int time_offset_deleted, int limit, boolean isNewMessages, final GetMessagesCallback callback)
    {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("user1", idHash);
                params.put("user2", idHash2);
                params.put("time", "" + time_offset);
                params.put("time_deleted", "" + time_offset_deleted);
                params.put("is_group", (isGroup ? "1" : "0"));
                params.put("limit", limit);

                mSocket.emit(isNewMessages ? "getnewmessages" : "getmessages", params, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONArray ar = new JSONArray();
                        if (args.length > 0  && args[0] != null) {
                            JSONObject data = (JSONObject)args[0];
                            ar.put(data);
                        }

                        callback.onMessagesRetrieved(ar);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both ids must be non-empty and the socket connected, or it returns without a callback. The
     * reply String becomes element 0. When there is no reply, element 0 is the placeholder "N".
     */
    public void getMessageStatus(String fromId, String toId, final GetMessagesCallback callback)
    {
        if (fromId.length() == 0 || toId.length() == 0 || !this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("from", fromId);
            params.put("to", toId);

            mSocket.emit("getMessageStatus", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0  && args[0] != null) {
                        String data = (String)args[0];
                        ar.put(data);
                    }
                    else {
                        ar.put("N");
                    }

                    callback.onMessagesRetrieved(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getMessageStatus, but it sends is_group as "1" or "0" and uses "" as the placeholder
     * when there is no reply.
     */
    public void updateMessageStatus(String fromId, String toId, boolean isGroup, final GetMessagesCallback callback)
    {
        if (fromId.length() == 0 || toId.length() == 0 || !this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("from", fromId);
            params.put("to", toId);
            params.put("is_group", (isGroup ? "1" : "0"));

            mSocket.emit("updateMessageStatus", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0  && args[0] != null) {
                        String data = (String)args[0];
                        ar.put(data);
                    }
                    else {
                        ar.put("");
                    }

                    callback.onMessagesRetrieved(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without a callback when idHash is empty or the socket is disconnected. Otherwise
     * element 0 is the reply String, or "".
     */
    public void deleteConversation(String idHash, final GetMessagesCallback callback)
    {
        if (idHash.length() == 0 || !this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("user_id", idHash);

            mSocket.emit("deleteConversation", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0  && args[0] != null) {
                        String data = (String)args[0];
                        ar.put(data);
                    }
                    else {
                        ar.put("");
                    }

                    callback.onMessagesRetrieved(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to blocked. Empty ids report true at once, without contacting the server. Otherwise
     * only a reply exactly equal to "no" gives false; for example "yes", any other text or no
     * reply all give true. When disconnected with non-empty ids, nothing is sent and the callback
     * is not called.
     */
    public void isBlockedUser(String roomId, String idHash, final UserBlockedCallback callback)
    {
        if (roomId.length() == 0 || idHash.length() == 0) {
            callback.onUserBlocked(true);
            return;
        }

        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("room_id", roomId);
                params.put("user_id", idHash);

                mSocket.emit("isBlockedUser", params, new Ack() {
                    @Override
                    public void call(Object... args) {
                        boolean isBlocked = true;

                        if (args != null && args.length > 0 && args[0] != null) {
                            String reply = (String)args[0];
                            if (reply.equals("no")) isBlocked = false;
                        }

                        callback.onUserBlocked(isBlocked);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guard and reply wrapping as deleteConversation: element 0 holds the reply String, or
     * "".
     */
    public void blockUser(String idHash, final GetMessagesCallback callback)
    {
        if (idHash.length() == 0 || !this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("user_id", idHash);

            mSocket.emit("blockUser", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0  && args[0] != null) {
                        String data = (String)args[0];
                        ar.put(data);
                    }
                    else {
                        ar.put("");
                    }

                    callback.onMessagesRetrieved(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors blockUser with the unblockUser event.
     */
    public void unblockUser(String idHash, final GetMessagesCallback callback)
    {
        if (idHash.length() == 0 || !this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("user_id", idHash);

            mSocket.emit("unblockUser", params, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONArray ar = new JSONArray();
                    if (args.length > 0  && args[0] != null) {
                        String data = (String)args[0];
                        ar.put(data);
                    }
                    else {
                        ar.put("");
                    }

                    callback.onMessagesRetrieved(ar);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply array is nested as element 0 of the outer array. With no reply, element 0 is JSON
     * null, so readers should check isNull(0) before getJSONArray(0).
     */
    public void getBlockedUsers(String room, int limit, int index, final GetMessagesCallback callback)
    {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("name", room);
                params.put("index", index);
                params.put("limit", limit);

                mSocket.emit("getBlockedUsers", params, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONArray ar = new JSONArray();
                        if (args.length > 0  && args[0] != null) {
                            JSONArray data = (JSONArray)args[0];
                            ar.put(data);
                        }
                        else {
                            ar.put(null);
                        }
                        callback.onMessagesRetrieved(ar);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same nested-array reply as getBlockedUsers. "group_on" is always sent as "1".
     */
    public void getRoomClients(String room, int limit, int index, final GetMessagesCallback callback)
    {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("name", room);
                params.put("group_on", "1");
                params.put("index", index);
                params.put("limit", limit);

                mSocket.emit("getRoomClients", params, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONArray ar = new JSONArray();
                        if (args.length > 0  && args[0] != null) {
                            JSONArray data = (JSONArray)args[0];
                            ar.put(data);
                        }
                        else {
                            ar.put(null);
                        }
                        callback.onMessagesRetrieved(ar);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same nested-array reply handling. is_group uses the "1"/"0" string flag.
     */
    public void getNewRoomClient(String room, String idHash, boolean isGroup, final GetMessagesCallback callback)
    {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("name", room);
                params.put("user_id", idHash);
                params.put("is_group", (isGroup ? "1" : "0"));

                mSocket.emit("getNewRoomClient", params, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONArray ar = new JSONArray();
                        if (args.length > 0  && args[0] != null) {
                            JSONArray data = (JSONArray)args[0];
                            ar.put(data);
                        }
                        else {
                            ar.put(null);
                        }
                        callback.onMessagesRetrieved(ar);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fire-and-forget, with no ack and no callback. It does not touch roomName or currentClients,
     * which only the private joinRoom sets.
     */
    public void joinChatRoom(String room, String fromIdHash, String fromName, String fromEmail, String fromAvatar, String lastMsg)
    {
        if (this.isConnected()) {
            try {
                JSONObject params = new JSONObject();
                params.put("name", room);
                params.put("user_id", fromIdHash);
                params.put("user_name", fromName);
                params.put("user_email", fromEmail);
                params.put("user_avatar", fromAvatar);
                params.put("msg", lastMsg);
                params.put("source", source);

                mSocket.emit("joinChatRoom", params);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two-step handshake. First request_turn; its ack's second argument is the TURN list. Then
     * join, with is_created set to "1" or "0"; its ack's second argument must hold "clients". In
     * both acks the first argument is not read. Failures report through GardaFenDidFailedJoinRoom
     * and callback false. A missing reply gives an empty message, and a JSONException gives its
     * message.
     */
    private void joinRoom(final String room, final Boolean isCreated, final SuccessCallback callback) {
        if (!this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("name", room);

            mSocket.emit("request_turn", params, new Ack() {
                @Override
                public void call(Object... args) {
                    try {

                        if (args == null || args.length <= 1 || args[1] == null) {
                            if (delegate != null) delegate.GardaFenDidFailedJoinRoom("");
                            if (callback != null) callback.OnSuccess(false);
                        } else {
                            // Stored before the join is sent, so turns() returns it even when the
                            // join then fails.
                            turnServerList = (JSONObject) args[1];

                            JSONObject params = new JSONObject();
                            params.put("name", room);
                            params.put("is_created", isCreated ? "1" : "0");

                            mSocket.emit("join", params, new Ack() {
                                @Override
                                public void call(Object... args) {
                                    if (args.length <= 1 || args[1] == null) {
                                        if (delegate != null) delegate.GardaFenDidFailedJoinRoom("");
                                        if (callback != null) callback.OnSuccess(false);
                                        return;
                                    }

                                    try {
                                        JSONObject o = (JSONObject) args[1];

                                        if (!o.isNull("clients")) {
                                            // roomName and currentClients are assigned before the
                                            // permission check below. A rejected non-creator join
                                            // therefore still leaves them set.
                                            roomName = room;
                                            currentClients = o.getJSONObject("clients");

                                            // For example, a joiner with isCreated false who gets
                                            // clients {} sees length 0 and fails. If clients has
                                            // one key, the join succeeds. A creator succeeds even
                                            // with {}.
                                            if (!isCreated && currentClients.length() == 0) {
                                                if (delegate != null) delegate.GardaFenDidFailedJoinRoom("The room is not permitted.");
                                                if (callback != null) callback.OnSuccess(false);
                                                return;
                                            }

                                            if (delegate != null) delegate.GardaFenDidJoinRoom(room);
                                            if (callback != null) callback.OnSuccess(true);
                                        }
                                    } catch (JSONException e) {
                                        if (delegate != null) delegate.GardaFenDidFailedJoinRoom(e.getMessage());
                                        if (callback != null) callback.OnSuccess(false);
                                    }

                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (delegate != null) delegate.GardaFenDidFailedJoinRoom(e.getMessage());
                        if (callback != null) callback.OnSuccess(false);
                    }
                }
            });

        } catch (JSONException e) {
            if (delegate != null) delegate.GardaFenDidFailedJoinRoom(e.getMessage());
            if (callback != null) callback.OnSuccess(false);
        }
    }

    /**
     * The parameter shadows the delegate field. The connect listeners pass the field, and
     * connectToServer passes null so no callback fires. GardaFenDidConnected follows only when the
     * first ack argument is exactly "success"; any other reply is ignored.
     */
    private void initializeUser(final GardaFenSignalingDelegate delegate) {
        if (!this.isConnected()) return;

        try {
            JSONObject params = new JSONObject();
            params.put("userId", mIdHash);

            mSocket.emit("init_user", params, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args.length > 0 && args[0] != null &&
                            ((String)args[0]).equals("success") && delegate != null) {
                        delegate.GardaFenDidConnected(mSocket.id());
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void peerDisconnectedForID(String peerID) {
        mSocket.emit("leave");
    }

    // get turn servers and peers
    public String turns() {
        String t;
        if (turnServerList == null) {
            t = "";
        } else {
            t = turnServerList.toString();
            try { t = new Encrypt().encrypt(t);
            } catch (Exception e) { e.printStackTrace(); }
        }

        return t;
    }

    /**
     * Same shape as turns(), applied to the client map from the last join. It returns "" before
     * any join has stored one.
     */
    String peers() {
        String p;
        if (currentClients == null) {
            p = "";
        } else {
            p = currentClients.toString();
            try { p = new Encrypt().encrypt(p);
            } catch (Exception e) { e.printStackTrace(); }
        }

        return p;
    }

    /**
     * Package-private path for RTC signalling. It emits on the same "message" event that
     * messageListener dispatches on the other side, and checks only for a null socket.
     */
    void sendRTCMessage(JSONObject params) {
        if (mSocket != null) mSocket.emit("message", params);
    }

    /**
     * Announces a file with type "file", which the receiver routes to GardaFenFileList. The name,
     * size and MIME type sit at the top level, and sender details with a seconds timestamp go in
     * payload. "sess" and "elid" are the keys later reused by requestTransfer and dataTransfer.
     */
    public void sendFileInfo(String toId, File file, String fromIdHash, String fromId, String fromName, String sess, String elid)
    {
        try {
            // Integer division already yields whole seconds. For example, 1234567 ms becomes 1234,
            // sent as the string "1234".
            String time = Long.toString((long)Math.floor(System.currentTimeMillis() / 1000L));

            JSONObject params = new JSONObject();
            String filename = file.getName();
            long filesize = file.length();
            String filepath = file.getAbsolutePath();
            // MimeTypeMap may return an empty extension for some paths. The fallback then takes
            // the text after the last dot of the full path. For example, "/d/report.final.PDF"
            // gives "PDF", which is lowercased to "pdf" for the lookup.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);

            if (extension == null || extension.length() == 0) {
                if (filepath.contains(".")) {
                    extension = filepath.substring(filepath.lastIndexOf(".") + 1);
                } else {
                    extension = "";
                }
            }

            String filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            // An unknown or empty extension falls back to the generic binary type.
            if (filetype == null || filetype.length() == 0) filetype = "application/octet-stream";

            params.put("to", toId);
            params.put("type", "file");
            params.put("fname", filename);
            // File.length() returns 0 for a file that does not exist, so fsize can be 0.
            params.put("fsize", filesize);
            params.put("ftype", filetype);

            JSONObject payload = new JSONObject();
            payload.put("fromEncryptId", fromIdHash);
            payload.put("fromId", fromId);
            payload.put("fromName", fromName);
            payload.put("time", time);

            params.put("payload", payload);
            params.put("sess", sess);
            params.put("elid", elid);

            mSocket.emit("message", params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries no "to" field; only sess, elid and the chunk number identify the request. The
     * receiver routes it to GardaFenFileSent.
     */
    public void requestTransfer(String sess, String elid, Integer chunk)
    {
        try {
            JSONObject params = new JSONObject();
            params.put("type", "requesttransfer");
            params.put("sess", sess);
            params.put("elid", elid);
            params.put("chunk", chunk);

            mSocket.emit("message", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw byte[] goes into the JSONObject as is. The receiver routes type "datatransfer" to
     * GardaFenFileReceived. It has no connection or null check.
     */
    public void dataTransfer(String sess, String elid, Integer chunk, byte[] data)
    {
        try {
            JSONObject params = new JSONObject();
            params.put("type", "datatransfer");
            params.put("sess", sess);
            params.put("elid", elid);
            params.put("chunk", chunk);
            params.put("data", data);

            mSocket.emit("message", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSocketId() {
        // Returns "" once the socket has been destroyed.
        return mSocket != null ? mSocket.id() : "";
    }

    /**
     * Receives true only after a completed join, or after a call invitation has followed one;
     * false covers a missing connection and every join failure.
     */
    public interface SuccessCallback {
        void OnSuccess(boolean success);
    }

    /**
     * The result type depends on the method. createGroup passes a JSONObject, the update, remove,
     * join and exit methods pass a String, and listGroup and getGroup pass a JSONArray.
     */
    public interface ChatGroupCallback {
        void onChatGroup(Object result);
    }


    /**
     * The array layout differs by method. It can be a wrapped reply object, a single status
     * String, a placeholder, or a nested array that may be JSON null.
     */
    public interface GetMessagesCallback {
        void onMessagesRetrieved(JSONArray messages);
    }

    /**
     * Receives true for empty ids and for any reply other than "no".
     */
    public interface UserBlockedCallback {
        void onUserBlocked(Boolean isBlocked);
    }

    /**
     * Receives false whenever "is_online" is not the string "true".
     */
    public interface CheckUserStatusCallback {
        void onStatusChecked(Boolean isOnline);
    }
}
