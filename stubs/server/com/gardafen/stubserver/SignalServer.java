// Replaces the app's realtime socket.io server (com.gardafen.sdk.Configure.SOCKET_*, used by GardaFenSignaling):
// user sockets, message relay, call rooms, contact lists, stored messages, blocks and groups, all in memory.
package com.gardafen.stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class SignalServer {
	private static final String[] ROW = {"room_id", "user_id", "user_name", "user_avatar", "user_ip", "last_msg", "last_msg_date",
			"is_blocked", "is_group", "user_room", "group_name", "group_avatar", "group_code"};
	private static final Set<String> BLOCKABLE = Set.of("text", "audio", "video", "file");

	private static class Contact { String name = "", avatar = "", lastMsg = ""; int date; }
	private static class Group { String id, code, name, avatar, owner, lastMsg = ""; int date; final List<String> members = new ArrayList<>(); }
	private static class Msg {
		final String from, to, name, text; final int date; boolean read;
		Msg(String from, String to, String name, String text, int date) { this.from = from; this.to = to; this.name = name; this.text = text; this.date = date; }
	}

	private interface Handler { void on(SocketIOClient c, Map<String, Object> d, AckRequest ack); }

	final int port;
	private final SocketIOServer io;
	private final Map<String, String[]> profiles = new HashMap<>(); // id hash -> {name, avatar}
	private final Map<String, Map<String, Contact>> contacts = new HashMap<>(); // list owner -> contact -> row
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final List<Msg> messages = new ArrayList<>(); // ascending date_sent
	private final Map<String, Set<String>> blocks = new HashMap<>(); // blocker -> blocked
	private final Map<String, Integer> deleted = new HashMap<>(); // "user chat" -> hidden up to this date
	private final Random random = new Random();
	private int clock, groupSeq;

	SignalServer(int port) {
		this.port = port;
		Configuration cfg = new Configuration();
		cfg.setHostname("127.0.0.1");
		cfg.setPort(port);
		cfg.getSocketConfig().setReuseAddress(true);
		// Clients stay on long polling: a packet sent while a client upgrades to a websocket is sometimes lost.
		cfg.setTransports(Transport.POLLING);
		// One worker thread: a packet and its binary attachment may come in two POSTs that must be handled in order.
		cfg.setWorkerThreads(1);
		cfg.setMaxFramePayloadLength(4 << 20);
		cfg.setMaxHttpContentLength(4 << 20);
		// Binary attachments reach listeners as Base64 text with line breaks in it; let Jackson read those.
		cfg.setJsonSupport(new JacksonJsonSupport() {
			@Override protected void init(ObjectMapper m) {
				super.init(m);
				m.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
			}
		});
		io = new SocketIOServer(cfg);
		io.addDisconnectListener(c -> { synchronized (this) { leaveCall(c); } });

		on("init_user", (c, d, ack) -> {
			String id = s(d, "userId");
			if (!id.isEmpty()) {
				if (!me(c).isEmpty()) c.leaveRoom("u:" + me(c));
				c.set("user", id);
				c.joinRoom("u:" + id);
			}
			ack.sendAckData(id.isEmpty() ? "userId is required" : "success");
		});
		on("user_status", (c, d, ack) -> ack.sendAckData(null, Map.of("is_online", sockets(s(d, "userId")).isEmpty() ? "false" : "true")));
		// No STUN/TURN server runs here: the list names a loopback STUN address only, so no outside host is tried.
		on("request_turn", (c, d, ack) -> ack.sendAckData(null, Map.of("stunservers", List.of(Map.of("url", "stun:127.0.0.1:3478")), "turnservers", List.of())));
		on("join", this::join);
		on("leave", (c, d, ack) -> leaveCall(c));
		on("leftRoom", (c, d, ack) -> leaveCall(c));
		on("message", (c, d, ack) -> relay(c, d));
		on("joinChatRoom", this::joinChatRoom);
		// (Object): a list goes out as one ack argument, not as the argument list.
		on("getRoomClients", (c, d, ack) -> ack.sendAckData((Object) roomClients(user(c, d, "name"), s(d, "group_on").equals("1"), d)));
		on("getBlockedUsers", (c, d, ack) -> ack.sendAckData((Object) blockedUsers(user(c, d, "name"), d)));
		on("getmessages", (c, d, ack) -> ack.sendAckData(messages(user(c, d, "user1"), d, false)));
		on("getnewmessages", (c, d, ack) -> ack.sendAckData(messages(user(c, d, "user1"), d, true)));
		on("updateMessageStatus", (c, d, ack) -> {
			for (Msg m : messages) if (m.from.equals(s(d, "from")) && m.to.equals(s(d, "to"))) m.read = true;
			ack.sendAckData("success");
		});
		on("getMessageStatus", (c, d, ack) -> {
			String read = "N";
			for (Msg m : messages) if (m.from.equals(s(d, "from")) && m.to.equals(s(d, "to"))) read = m.read ? "Y" : "N";
			ack.sendAckData(read);
		});
		on("deleteConversation", (c, d, ack) -> {
			deleted.put(me(c) + " " + s(d, "user_id"), tick());
			ack.sendAckData("success");
		});
		on("blockUser", (c, d, ack) -> {
			blocks.computeIfAbsent(me(c), k -> new HashSet<>()).add(s(d, "user_id"));
			ack.sendAckData("success");
		});
		on("unblockUser", (c, d, ack) -> {
			blocks.getOrDefault(me(c), new HashSet<>()).remove(s(d, "user_id"));
			ack.sendAckData("success");
		});
		on("isBlockedUser", (c, d, ack) -> ack.sendAckData(blocked(s(d, "room_id"), s(d, "user_id")) ? "yes" : "no"));
		on("createGroup", this::createGroup);
		on("updateGroup", this::updateGroup);
		on("removeGroup", this::removeGroup);
		on("joinGroup", this::joinGroup);
		on("exitGroup", this::exitGroup);
		on("listGroup", (c, d, ack) -> {
			List<Map<String, Object>> list = new ArrayList<>();
			Group g = groups.get(s(d, "group"));
			if (g != null) for (String m : g.members) list.add(Map.of("user_name", name(m, ""), "user_avatar", avatar(m, "")));
			ack.sendAckData((Object) list);
		});
		on("getGroup", (c, d, ack) -> {
			Group g = groups.get(s(d, "group"));
			ack.sendAckData((Object) (g == null || !g.members.contains(user(c, d, "user_id")) ? List.of() : List.of(Map.of("group_name", g.name,
					"user_room", String.join(",", g.members), "group_avatar", g.avatar, "group_code", g.code))));
		});
		io.start();
	}

	/**
	 * Returns at once: the sockets are told the server closed them (so clients do not retry) and the port is
	 * freed straight away; netty's threads end a few seconds later.
	 */
	void stop() {
		for (SocketIOClient c : io.getAllClients()) c.disconnect();
		Thread t = new Thread(io::stop);
		t.setDaemon(true);
		t.start();
	}

	/** Name and avatar shown for a user in contact rows and member lists; empty values keep the known ones. */
	synchronized void profile(String id, String name, String avatar) {
		String[] p = profiles.computeIfAbsent(id, k -> new String[] {"", ""});
		if (name != null && !name.isEmpty()) p[0] = name;
		if (avatar != null && !avatar.isEmpty()) p[1] = avatar;
	}

	@SuppressWarnings("unchecked")
	private void on(String event, Handler h) {
		io.addEventListener(event, Object.class, (c, d, ack) -> {
			synchronized (this) {
				h.on(c, d instanceof Map ? (Map<String, Object>) d : new HashMap<>(), ack);
			}
		});
	}

	private static String s(Map<String, Object> d, String key) {
		Object v = d.get(key);
		return v == null ? "" : v.toString().trim();
	}

	private static int num(Map<String, Object> d, String key, int dflt) {
		try {
			return Integer.parseInt(s(d, key));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String me(SocketIOClient c) {
		String u = c.get("user");
		return u == null ? "" : u;
	}

	/** The socket's init_user id, or the request's own id field for a socket that sent none. */
	private static String user(SocketIOClient c, Map<String, Object> d, String key) {
		return me(c).isEmpty() ? s(d, key) : me(c);
	}

	private Collection<SocketIOClient> sockets(String user) {
		return io.getRoomOperations("u:" + user).getClients();
	}

	private int now() {
		return Math.max(clock, (int) (System.currentTimeMillis() / 1000));
	}

	/** A fresh time stamp, later than every earlier one, so paging by date_sent never skips a message. */
	private int tick() {
		clock = Math.max(clock + 1, (int) (System.currentTimeMillis() / 1000));
		return clock;
	}

	private String name(String id, String dflt) {
		String[] p = profiles.get(id);
		return p == null || p[0].isEmpty() ? dflt : p[0];
	}

	private String avatar(String id, String dflt) {
		String[] p = profiles.get(id);
		return p == null || p[1].isEmpty() ? dflt : p[1];
	}

	private boolean blocked(String blocker, String user) {
		return blocks.getOrDefault(blocker, Set.of()).contains(user);
	}

	// ---- calls

	private void join(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		String room = s(d, "name"), id = c.getSessionId().toString();
		Map<String, Object> others = new LinkedHashMap<>();
		for (SocketIOClient o : io.getRoomOperations("c:" + room).getClients()) {
			if (!o.getSessionId().toString().equals(id)) others.put(o.getSessionId().toString(), Map.of());
		}
		// A plain join ("0") only enters a room someone is in; the caller's join ("1") opens it.
		if (!room.isEmpty() && !room.equals(c.get("call")) && (!others.isEmpty() || s(d, "is_created").equals("1"))) {
			leaveCall(c);
			c.set("call", room);
			c.joinRoom("c:" + room);
		}
		ack.sendAckData(null, Map.of("clients", others));
	}

	private void leaveCall(SocketIOClient c) {
		String room = c.get("call");
		if (room == null) return;
		c.del("call");
		c.leaveRoom("c:" + room);
		String id = c.getSessionId().toString();
		for (SocketIOClient o : io.getRoomOperations("c:" + room).getClients()) {
			if (!o.getSessionId().toString().equals(id)) o.sendEvent("remove", Map.of("id", id));
		}
	}

	// ---- relay

	/** Target = "to", else "sess": a socket id, else a user's sockets, else a group's member sockets but the sender's. */
	private List<SocketIOClient> targets(String target, SocketIOClient sender) {
		List<SocketIOClient> list = new ArrayList<>();
		for (SocketIOClient o : io.getAllClients()) {
			if (o.getSessionId().toString().equals(target)) list.add(o);
		}
		if (list.isEmpty()) list.addAll(sockets(target));
		Group g = groups.get(target);
		if (list.isEmpty() && g != null) {
			for (String m : g.members) {
				for (SocketIOClient o : sockets(m)) if (!o.getSessionId().equals(sender.getSessionId())) list.add(o);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private void relay(SocketIOClient c, Map<String, Object> d) {
		String type = s(d, "type"), target = s(d, "to").isEmpty() ? s(d, "sess") : s(d, "to");
		d.put("from", c.getSessionId().toString());
		if (type.equals("datatransfer") && d.get("data") instanceof String) {
			d.put("data", Base64.getMimeDecoder().decode((String) d.get("data")));
		}
		Map<String, Object> p = d.get("payload") instanceof Map ? (Map<String, Object>) d.get("payload") : new HashMap<>();
		String sender = me(c).isEmpty() ? s(p, "fromEncryptId") : me(c);
		boolean blocked = BLOCKABLE.contains(type) && blocked(target, sender);
		List<SocketIOClient> to = blocked ? List.of() : targets(target, c);
		boolean text = type.equals("text") || type.equals("text-group");
		if (text && !blocked) {
			profile(sender, s(p, "fromName"), s(p, "fromAvatar"));
			messages.add(new Msg(sender, target, s(p, "fromName"), s(p, "text"), tick()));
			Group g = groups.get(target);
			if (g != null) {
				g.lastMsg = s(p, "fromName") + ": " + s(p, "text");
				g.date = clock;
			}
		}
		for (SocketIOClient o : to) o.sendEvent("message", d);
		if (text && !to.isEmpty()) c.sendEvent("message", Map.of("type", "delivered", "payload", Map.of("text", s(p, "text"))));
		if (type.equals("file") && to.isEmpty()) {
			c.sendEvent("message", Map.of("type", "file-error", "elid", s(d, "elid"), "error", "The recipient is not available to receive files."));
		}
	}

	// ---- contact lists

	private void joinChatRoom(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		String owner = s(d, "name"), peer = s(d, "user_id");
		if (owner.isEmpty() || peer.isEmpty()) return;
		Contact k = contacts.computeIfAbsent(owner, x -> new LinkedHashMap<>()).computeIfAbsent(peer, x -> new Contact());
		k.name = s(d, "user_name");
		k.avatar = s(d, "user_avatar");
		k.lastMsg = s(d, "msg");
		k.date = now();
		if (peer.equals(me(c))) profile(peer, k.name, k.avatar);
	}

	private static Map<String, Object> row(Object... values) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < ROW.length; i++) r.put(ROW[i], values[i] == null ? "" : values[i].toString());
		return r;
	}

	private Map<String, Object> contactRow(String peer, Contact k, String isBlocked) {
		return row(peer, peer, name(peer, k.name), avatar(peer, k.avatar), "", k.lastMsg, k.date, isBlocked, "0", "", "", "", "");
	}

	private List<Map<String, Object>> roomClients(String user, boolean withGroups, Map<String, Object> d) {
		List<Map<String, Object>> rows = new ArrayList<>();
		contacts.getOrDefault(user, Map.of()).forEach((peer, k) -> { if (!blocked(user, peer)) rows.add(contactRow(peer, k, "0")); });
		for (Group g : groups.values()) {
			if (withGroups && g.members.contains(user)) {
				String owner = g.owner;
				rows.add(row(g.id, owner, name(owner, ""), "", "", g.lastMsg, g.date, "0", "1", String.join(",", g.members), g.name, g.avatar, g.code));
			}
		}
		return page(rows, d);
	}

	private List<Map<String, Object>> blockedUsers(String user, Map<String, Object> d) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String peer : blocks.getOrDefault(user, Set.of())) {
			rows.add(contactRow(peer, contacts.getOrDefault(user, Map.of()).getOrDefault(peer, new Contact()), "1"));
		}
		return page(rows, d);
	}

	/** Newest first, then "index" rows skipped and at most "limit" kept. */
	private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Map<String, Object> d) {
		rows.sort(Comparator.comparingInt((Map<String, Object> r) -> Integer.parseInt((String) r.get("last_msg_date"))).reversed());
		int from = Math.min(num(d, "index", 0), rows.size());
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + num(d, "limit", 50))));
	}

	// ---- stored messages

	private Map<String, Object> messages(String u1, Map<String, Object> d, boolean newer) {
		String u2 = s(d, "user2");
		boolean group = s(d, "is_group").equals("1");
		int time = num(d, "time", 0), limit = num(d, "limit", 25);
		int hidden = Math.max(num(d, "time_deleted", 0), deleted.getOrDefault(u1 + " " + u2, 0));
		List<Msg> hits = new ArrayList<>();
		for (Msg m : messages) {
			boolean inChat = group ? m.to.equals(u2) : (m.from.equals(u1) && m.to.equals(u2)) || (m.from.equals(u2) && m.to.equals(u1));
			if (inChat && m.date > hidden && (newer ? m.date > time : time == 0 || m.date < time)) hits.add(m);
		}
		// Older pages take the newest "limit" before "time"; newer ones the first "limit" after it.
		List<Msg> page = newer ? hits.subList(0, Math.min(limit, hits.size())) : hits.subList(Math.max(0, hits.size() - limit), hits.size());
		List<Map<String, Object>> data = new ArrayList<>();
		for (Msg m : page) {
			data.add(Map.of("from_user_id", m.from, "from_user_name", m.name, "message", m.text, "date_sent", String.valueOf(m.date), "is_read", m.read ? "Y" : "N"));
		}
		return Map.of("id", u2, "data", data);
	}

	// ---- groups

	/** Sets the group's last line and tells the given members' sockets with an "event-group" message. */
	private void event(Group g, String text, List<String> to) {
		g.lastMsg = text;
		g.date = now();
		Map<String, Object> e = Map.of("type", "event-group", "group_id", g.id, "text", text, "group_name", g.name, "group_avatar", g.avatar);
		for (String m : to) for (SocketIOClient o : sockets(m)) o.sendEvent("message", e);
	}

	private void addMembers(Group g, String ids) {
		for (String id : ids.split(",")) if (!id.trim().isEmpty() && !g.members.contains(id.trim())) g.members.add(id.trim());
	}

	private void createGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		String owner = user(c, d, "user_id");
		Group g = new Group();
		g.id = "grp-" + (++groupSeq);
		do {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			g.code = code.toString();
		} while (groupByCode(g.code) != null);
		g.name = s(d, "group_name");
		g.avatar = s(d, "group_avatar");
		g.owner = owner;
		g.members.add(owner);
		addMembers(g, s(d, "user_ids"));
		groups.put(g.id, g);
		profile(owner, s(d, "user_name"), s(d, "user_avatar"));
		event(g, s(d, "user_name") + " created the group", g.members);
		ack.sendAckData(Map.of("group_id", g.id, "group_code", g.code, "group_name", g.name, "group_avatar", g.avatar, "user_room", String.join(",", g.members)));
	}

	private Group groupByCode(String code) {
		for (Group g : groups.values()) if (g.code.equalsIgnoreCase(code)) return g;
		return null;
	}

	private void updateGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		Group g = groups.get(s(d, "group_id"));
		if (g == null || !g.members.contains(me(c))) {
			ack.sendAckData("Group not found");
			return;
		}
		if (!s(d, "group_name").isEmpty()) g.name = s(d, "group_name");
		if (!s(d, "group_avatar").isEmpty()) g.avatar = s(d, "group_avatar");
		addMembers(g, s(d, "user_ids"));
		event(g, s(d, "user_name") + " updated the group", g.members);
		ack.sendAckData("success");
	}

	private void removeGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		Group g = groups.get(s(d, "group_id"));
		if (g == null || !g.owner.equals(me(c))) {
			ack.sendAckData("Only the group admin can remove the group");
			return;
		}
		groups.remove(g.id);
		event(g, s(d, "user_name") + " removed the group", g.members);
		ack.sendAckData("success");
	}

	private void joinGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		Group g = groupByCode(s(d, "group_code"));
		if (g == null) {
			ack.sendAckData("Invalid group code");
			return;
		}
		String user = user(c, d, "user_id");
		profile(user, s(d, "user_name"), null);
		if (!g.members.contains(user)) {
			g.members.add(user);
			event(g, s(d, "user_name") + " joined the group", g.members);
		}
		ack.sendAckData("success");
	}

	private void exitGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
		Group g = groups.get(s(d, "group"));
		if (g == null || !g.members.remove(me(c))) {
			ack.sendAckData("Group not found");
			return;
		}
		// The admin changes only when the leaving client names the next one.
		String next = s(d, "next_admin_id");
		if (g.members.remove(next)) {
			g.members.add(0, next);
			g.owner = next;
		}
		if (g.members.isEmpty()) groups.remove(g.id);
		else event(g, s(d, "user_name") + " left the group", g.members);
		ack.sendAckData("success");
	}
}
