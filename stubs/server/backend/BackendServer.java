// Replacement backend for the app's tests and start: one HTTP server for app.service.example and
// api.service.example (stubs/hosts points both at 127.0.0.1), with the token scheme that the app's
// TVMClient and AESEncryption speak (a session key derived by HMAC, the session token AES-wrapped with it).
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's HTTP backend: every path of CwHttpConn plus the login routes, state in memory.
 * Uploaded files come back as http://app.service.example[:port]/files/&lt;unique name&gt;.
 */
public class BackendServer {

	static final SecureRandom RND = new SecureRandom();

	private final int port;
	private HttpServer server;
	private ExecutorService pool;
	private final BackendState state;

	public BackendServer(int port) {
		this.port = port;
		this.state = new BackendState(fileBase(port));
	}

	private static String fileBase(int port) {
		return "http://app.service.example" + (port == 80 ? "" : ":" + port) + "/files/";
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		s.start();
		System.out.println("backend listening on port " + s.getPort());
	}

	public synchronized void start() throws IOException {
		// Bound where the app looks for it: the address that app.service.example resolves to.
		server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName("app.service.example"), port), 0);
		synchronized (state) {
			state.fileBase = fileBase(server.getAddress().getPort());
		}
		server.createContext("/", this::serve);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		if (pool != null) pool.shutdownNow();
		server = null;
	}

	/** The bound port (useful when constructed with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** XMPP login rule: username = uid, password = the user's password hash or MD5 hex of the user's imei. */
	public boolean checkXmppLogin(String username, String password) {
		synchronized (state) {
			return state.checkXmppLogin(username, password);
		}
	}

	/** The uid of the user's partner, or null: the XMPP server shows presence to the partner only. */
	public String partnerOf(String username) {
		synchronized (state) {
			BackendState.User u = username.matches("\\d+") ? state.users.get(Long.parseLong(username)) : null;
			BackendState.User ta = u == null ? null : state.partner(u);
			return ta == null ? null : String.valueOf(ta.uid);
		}
	}

	/** Adds a letter-paper product to the list that taobao/item/gets returns; returns its id. */
	public int addTaobaoItem(String url, double price) {
		synchronized (state) {
			return state.addTaobaoItem(url, price);
		}
	}

	/** The alerts recorded by ios/push for the given uid (the sender's partner). */
	public List<String> pushesFor(long uid) {
		synchronized (state) {
			return state.pushesFor(uid);
		}
	}

	// ---------------------------------------------------------------- transport

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (path.startsWith("files/")) {
				BackendState.StoredFile f;
				synchronized (state) {
					f = state.files.get(path.substring(6));
				}
				if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, f.contentType, f.data);
				return;
			}
			Map<String, String> p = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			BackendState.Upload[] file = { null };
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
				if (ct.toLowerCase().startsWith("multipart/form-data") && m.find()) parseMultipart(body, m.group(1), p, file);
				else parseQuery(new String(body, StandardCharsets.UTF_8), p);
			}
			JsonObject reply;
			synchronized (state) {
				reply = state.handle(path, p, file[0]);
			}
			if (reply == null) send(ex, 404, "application/json; charset=UTF-8",
					BackendState.o("flag", 1, "msg", "no such path: " + path).toString().getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8",
					BackendState.o("flag", 1, "msg", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query or urlencoded body: keys as sent, values URL-decoded as UTF-8. */
	static void parseQuery(String q, Map<String, String> p) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/**
	 * multipart/form-data: text parts into p, the file part into file[0]. The app ends a file-less body
	 * with value CRLF CRLF --B--, so one CRLF is dropped from the value of a last text part.
	 */
	static void parseMultipart(byte[] b, String boundary, Map<String, String> p, BackendState.Upload[] file) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = { '\r', '\n', '\r', '\n' };
		List<String[]> heads = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
			if (start + 1 < b.length && b[start] == '\r' && b[start + 1] == '\n') start += 2;
			int next = indexOf(b, delim, start);
			if (next < 0) break;
			int end = next >= 2 && b[next - 2] == '\r' && b[next - 1] == '\n' ? next - 2 : next;
			int h = indexOf(b, crlf2, start);
			if (h >= 0 && h + 4 <= end) {
				heads.add(new String(b, start, h - start, StandardCharsets.UTF_8).split("\r\n"));
				bodies.add(Arrays.copyOfRange(b, h + 4, end));
			}
			pos = next;
		}
		for (int i = 0; i < heads.size(); i++) {
			String name = null, filename = null, type = null;
			for (String line : heads.get(i)) {
				int c = line.indexOf(':');
				if (c < 0) continue;
				String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
				if (k.equalsIgnoreCase("Content-Type")) type = v;
				if (k.equalsIgnoreCase("Content-Disposition")) {
					Matcher n = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(v);
					Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(v);
					if (n.find()) name = n.group(1);
					if (f.find()) filename = f.group(1);
				}
			}
			if (name == null) continue;
			if (filename != null) {
				BackendState.Upload u = new BackendState.Upload();
				u.field = name;
				u.filename = filename;
				u.contentType = type;
				u.data = bodies.get(i);
				file[0] = u;
			} else {
				String v = new String(bodies.get(i), StandardCharsets.UTF_8);
				if (i == heads.size() - 1 && v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
				p.put(name, v);
			}
		}
	}

	static int indexOf(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- token scheme (as TVMClient speaks it)

	/** AES-128/CBC/PKCS5 with the hex-decoded first 32 hex chars of key; Base64(IV || ciphertext). */
	static String wrap(String plain, String key) {
		try {
			byte[] iv = new byte[16];
			RND.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
			byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, 16 + ct.length);
			System.arraycopy(ct, 0, out, 16, ct.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String unwrap(String wrapped, String key) throws Exception {
		byte[] in = Base64.getDecoder().decode(wrapped.trim());
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
		return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec aesKey(String key) {
		return new SecretKeySpec(HexFormat.of().parseHex(key.substring(0, 32)), "AES");
	}

	/** Lowercase hex HMAC-SHA256(key = secret, data), 64 chars. */
	static String hmacHex(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lowercase hex MD5 of the UTF-8 text (EncryptionByMD5). */
	static String md5Hex(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}
}
