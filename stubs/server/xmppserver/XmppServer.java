// Replacement XMPP server for the app's tests and start: plain sockets, non-SASL auth (jabber:iq:auth,
// XEP-0078) without TLS, an empty roster, presence to the other online users, and <message> routing
// with an offline queue, as Smack 3.2.1 in CwService needs (backend.md §6).
package xmppserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * One thread accepts, one thread per connection reads stanzas with StAX. Users are the local parts of
 * the JIDs (the numeric uid); the authenticator decides (username, password), and presence goes to
 * the user's partner only (partnerOf: username -> the partner's username, or null).
 */
public class XmppServer {

	static final String SERVICE = "service.example";
	private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final SecureRandom RND = new SecureRandom();

	private final int port;
	private final BiPredicate<String, String> authenticator;
	private final Function<String, String> partnerOf;
	private ServerSocket serverSocket;
	/** Every open connection; guarded by this. */
	private final List<Session> sessions = new ArrayList<>();
	/** username -> queued messages (already stamped with from); guarded by this. */
	private final Map<String, List<String>> offline = new HashMap<>();

	public XmppServer(int port, BiPredicate<String, String> authenticator, Function<String, String> partnerOf) {
		this.port = port;
		this.authenticator = authenticator;
		this.partnerOf = partnerOf;
	}

	/** Standalone: accepts nobody (the start command wires BackendServer::checkXmppLogin instead). */
	public static void main(String[] args) throws IOException {
		XmppServer s = new XmppServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222, (u, p) -> false, u -> null);
		s.start();
		System.out.println("xmpp listening on port " + s.getPort());
	}

	public synchronized void start() throws IOException {
		// Bound where the app looks for it: the address that xmpp.service.example resolves to.
		serverSocket = new ServerSocket(port, 50, java.net.InetAddress.getByName("xmpp.service.example"));
		ServerSocket ss = serverSocket;
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Session session = new Session(s);
					synchronized (this) {
						sessions.add(session);
					}
					Thread st = new Thread(session, "xmpp-" + s.getPort());
					st.setDaemon(true);
					st.start();
				} catch (IOException e) {
					if (!ss.isClosed()) e.printStackTrace();
				}
			}
		}, "xmpp-accept");
		t.start();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ignored) {
		}
		serverSocket = null;
		for (Session s : new ArrayList<>(sessions)) s.close();
	}

	/** The bound port (useful when constructed with port 0). */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	// ---------------------------------------------------------------- routing (all under this)

	/** Sends to the user's available session with that resource, else to all its available sessions. */
	private synchronized boolean deliver(String to, String xml) {
		String user = localPart(to);
		int slash = to.indexOf('/');
		String res = slash < 0 ? null : to.substring(slash + 1);
		List<Session> targets = new ArrayList<>();
		for (Session s : sessions) {
			if (s.available && user.equals(s.username)) {
				if (res != null && res.equals(s.resource)) {
					targets.clear();
					targets.add(s);
					break;
				}
				targets.add(s);
			}
		}
		for (Session s : targets) s.send(xml);
		return !targets.isEmpty();
	}

	private synchronized void routeMessage(Session from, El msg) {
		String to = msg.attr("to");
		if (to == null || localPart(to).isEmpty()) return;
		msg.set("from", from.jid());
		String xml = msg.toXml();
		// A message is queued for any local part, even a user the backend does not know; a real
		// server would answer a non-existent account with an error. The queue lives only in memory
		// and is lost when the process ends.
		String type = msg.attr("type");
		if (!deliver(to, xml) && !"headline".equals(type) && !"error".equals(type))
			offline.computeIfAbsent(localPart(to), k -> new ArrayList<>()).add(xml);
	}

	/** Undirected presence: to the other available sessions; the initial one also fetches theirs and the queue. */
	private synchronized void broadcastPresence(Session from, El presence) {
		boolean initial = !from.available;
		boolean unavailable = "unavailable".equals(presence.attr("type"));
		presence.set("from", from.jid());
		from.presence = unavailable ? null : presence.toXml();
		from.available = !unavailable;
		// Presence goes only to the one partner that partnerOf names, not to roster subscribers. A
		// null partner matches no session, so nobody is told.
		String partner = partnerOf.apply(from.username);
		for (Session s : sessions) {
			if (s != from && s.available && s.username.equals(partner)) {
				s.send(presence.toXml());
				if (initial && !unavailable) from.send(s.presence);
			}
		}
		if (initial && !unavailable) {
			List<String> queued = offline.remove(from.username);
			if (queued != null) for (String xml : queued) from.send(xml);
		}
	}

	private synchronized void closed(Session s) {
		sessions.remove(s);
		if (s.available) broadcastPresence(s, new El("presence").set("type", "unavailable"));
	}

	private synchronized void bound(Session s) {
		for (Session other : new ArrayList<>(sessions)) // resource conflict: the newer login wins
			if (other != s && s.username.equals(other.username) && s.resource.equals(other.resource)) other.close();
	}

	static String localPart(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? "" : jid.substring(0, at);
	}

	// ---------------------------------------------------------------- one connection

	private class Session implements Runnable {
		final Socket socket;
		Writer out;
		String username;
		String resource;
		boolean available;
		String presence;

		Session(Socket socket) {
			this.socket = socket;
		}

		String jid() {
			return username + "@" + SERVICE + "/" + resource;
		}

		@Override
		public void run() {
			try (InputStream in = socket.getInputStream()) {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XMLInputFactory f = XMLInputFactory.newFactory();
				f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				XMLStreamReader r = f.createXMLStreamReader(in);
				int depth = 0;
				while (r.hasNext()) {
					int ev = r.next();
					if (ev == XMLStreamConstants.START_ELEMENT && depth == 0) {
						depth = 1;
						// The header has no version attribute and no stream features follow, so
						// nothing for TLS, SASL or resource binding is offered as an RFC 6120
						// server would. Login can only go through the jabber:iq:auth query below.
						send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
								+ SERVICE + "' id='" + Long.toHexString(RND.nextLong()) + "'>");
					} else if (ev == XMLStreamConstants.START_ELEMENT) {
						handle(El.read(r));
					} else if (ev == XMLStreamConstants.END_ELEMENT) {
						send("</stream:stream>");
						break;
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("xmpp connection ended: " + e);
			} finally {
				close();
			}
		}

		private void handle(El st) {
			String name = st.name, type = st.attr("type"), id = st.attr("id");
			if (name.equals("iq")) {
				// Only the first child element of an iq is looked at, and an iq is never routed by
				// its 'to' address. A get or set iq addressed to another user is answered here
				// with an error instead of being passed on, and result or error iqs are dropped.
				El q = st.children().isEmpty() ? null : st.children().get(0);
				String ns = q == null ? null : q.uri;
				if ("jabber:iq:auth".equals(ns) && "get".equals(type)) {
					send("<iq type='result' id='" + El.esc(id) + "'><query xmlns='jabber:iq:auth'><username/><password/><resource/></query></iq>");
				} else if ("jabber:iq:auth".equals(ns) && "set".equals(type)) {
					String u = q.childText("username"), p = q.childText("password"), res = q.childText("resource");
					if (u != null && authenticator.test(u, p)) {
						username = u;
						resource = res == null || res.isEmpty() ? Long.toHexString(RND.nextLong()) : res;
						bound(this);
						send("<iq type='result' id='" + El.esc(id) + "' to='" + El.esc(jid()) + "'/>");
					} else {
						send(error(id, "401", "auth", "not-authorized"));
					}
				} else if (username != null && "jabber:iq:roster".equals(ns) && "get".equals(type)) {
					send("<iq type='result' id='" + El.esc(id) + "' to='" + El.esc(jid()) + "'><query xmlns='jabber:iq:roster'/></iq>");
				} else if ("get".equals(type) || "set".equals(type)) {
					send(username == null ? error(id, "401", "auth", "not-authorized") : error(id, "503", "cancel", "service-unavailable"));
				}
			} else if (username == null) {
				return;
			} else if (name.equals("message")) {
				routeMessage(this, st);
			} else if (name.equals("presence")) {
				if (st.attr("to") == null) {
					// Presence with no 'to' and a type other than unavailable, such as subscribe
					// or probe, is dropped without a reply, since no subscriptions are kept.
					if (type == null || type.equals("unavailable")) broadcastPresence(this, st);
				} else deliver(st.set("from", jid()).attr("to"), st.toXml());
			}
		}

		private String error(String id, String code, String type, String condition) {
			return "<iq type='error' id='" + El.esc(id) + "'><error code='" + code + "' type='" + type + "'><" + condition
					+ " xmlns='" + STANZAS + "'/></error></iq>";
		}

		void send(String xml) {
			synchronized (this) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					try {
						socket.close(); // the reader thread then ends and cleans up
					} catch (IOException ignored) {
					}
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			closed(this);
		}
	}

	// ---------------------------------------------------------------- a stanza as a small tree

	/** An element with its namespace declarations, attributes and children (El or String), as read. */
	static class El {
		final String name;
		final List<String[]> nsDecls = new ArrayList<>();
		final List<String[]> attrs = new ArrayList<>();
		final List<Object> content = new ArrayList<>();
		String uri;

		El(String name) {
			this.name = name;
		}

		static El read(XMLStreamReader r) throws Exception {
			String p = r.getPrefix();
			El e = new El(p == null || p.isEmpty() ? r.getLocalName() : p + ":" + r.getLocalName());
			e.uri = r.getNamespaceURI();
			for (int i = 0; i < r.getNamespaceCount(); i++)
				e.nsDecls.add(new String[] { r.getNamespacePrefix(i), r.getNamespaceURI(i) });
			for (int i = 0; i < r.getAttributeCount(); i++) {
				String ap = r.getAttributePrefix(i);
				String an = ap == null || ap.isEmpty() ? r.getAttributeLocalName(i) : ap + ":" + r.getAttributeLocalName(i);
				e.attrs.add(new String[] { an, r.getAttributeValue(i) });
			}
			StringBuilder text = new StringBuilder();
			while (true) {
				int ev = r.next();
				if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE) {
					text.append(r.getText());
					continue;
				}
				if (text.length() > 0) {
					e.content.add(text.toString());
					text.setLength(0);
				}
				if (ev == XMLStreamConstants.START_ELEMENT) e.content.add(read(r));
				else if (ev == XMLStreamConstants.END_ELEMENT) return e;
			}
		}

		String attr(String n) {
			for (String[] a : attrs) if (a[0].equals(n)) return a[1];
			return null;
		}

		El set(String n, String v) {
			for (String[] a : attrs) if (a[0].equals(n)) {
				a[1] = v;
				return this;
			}
			attrs.add(new String[] { n, v });
			return this;
		}

		List<El> children() {
			List<El> l = new ArrayList<>();
			for (Object o : content) if (o instanceof El) l.add((El) o);
			return l;
		}

		String childText(String n) {
			for (El c : children()) if (c.name.equals(n)) {
				StringBuilder b = new StringBuilder();
				for (Object o : c.content) if (o instanceof String) b.append(o);
				return b.toString();
			}
			return null;
		}

		String toXml() {
			StringBuilder b = new StringBuilder();
			write(b);
			return b.toString();
		}

		private void write(StringBuilder b) {
			b.append('<').append(name);
			for (String[] d : nsDecls)
				b.append(d[0] == null || d[0].isEmpty() ? " xmlns" : " xmlns:" + d[0]).append("='").append(esc(d[1])).append('\'');
			for (String[] a : attrs) b.append(' ').append(a[0]).append("='").append(esc(a[1])).append('\'');
			if (content.isEmpty()) {
				b.append("/>");
				return;
			}
			b.append('>');
			for (Object o : content) {
				if (o instanceof El) ((El) o).write(b);
				else b.append(esc((String) o));
			}
			b.append("</").append(name).append('>');
		}

		static String esc(String s) {
			if (s == null) return "";
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
		}
	}
}
