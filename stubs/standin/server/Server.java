// Stand-in for the platform's HTTP servers (MAPI/SAPI, maintenance CDN, OAuth/account/member hosts, Naver profile):
// an in-process HTTP proxy that ends the tunnels to those hosts with its own certificate and answers from Api's state.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Acts as the platform's hosts for this JVM. start() makes a self-signed EC certificate for
 * DOMAINS, or reuses one already made. It trusts that certificate and sets itself as the HTTP and
 * HTTPS proxy. Each accepted connection is then read as one request: a CONNECT tunnel is ended
 * with that certificate and one request is read inside it. Hosts outside DOMAINS get 403. Every
 * request is answered by Api.handle under a lock on Api.class. Unlike the real hosts, it serves
 * one request per connection before closing it, and it handles requests one at a time.
 */
public final class Server {
	private static final String KEY = "standin-server-key";
	static final String SALT = "KEY_SALT_PLACEHOLDER";
	static final String[] DOMAINS = {".nimbus.example", ".welbelor.com", ".publisher.example", ".vendor.example", ".sample-portal.example", "apis.naver.com"};
	private static final char[] PASS = "standin".toCharArray();
	private static ServerSocket socket;
	private static SSLContext serverTls;
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-server"); t.setDaemon(true); return t; });

	private Server() {}

	/** Starts the stand-in once per class loader and points this JVM's HTTP(S) proxy and trust store at it. */
	public static synchronized int start() {
		if (socket != null) return socket.getLocalPort();
		try {
			File dir = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
			File store = new File(dir, "standin.p12");
			dir.mkdirs();
			StringBuilder san = new StringBuilder("SAN=");
			List<String> names = new ArrayList<>();
			for (String d : DOMAINS) names.add(d.startsWith(".") ? "*" + d : d);
			for (String d : names) san.append(san.length() > 4 ? "," : "").append("dns:").append(d);
			KeyStore ks = load(store);
			if (ks == null || !names.equals(sanNames(ks))) {
				Files.deleteIfExists(store.toPath());
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
						"-storetype", "PKCS12", "-storepass", new String(PASS), "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
						"-validity", "3650", "-dname", "CN=standin", "-ext", san.toString()).redirectErrorStream(true).start();
				p.getInputStream().readAllBytes();
				if (p.waitFor() != 0 || (ks = load(store)) == null) throw new IOException("keytool failed");
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PASS);
			serverTls = SSLContext.getInstance("TLS", "SunJSSE");
			serverTls.init(kmf.getKeyManagers(), null, null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tmf.init(ks);
			SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
			client.init(null, tmf.getTrustManagers(), null);
			// The JDK's TLS classes fail to initialise while Conscrypt (Robolectric) is the first provider: initialise them without it.
			Provider[] first = Security.getProviders();
			if (!"SUN".equals(first[0].getName())) Security.removeProvider(first[0].getName());
			try {
				serverTls.createSSLEngine();
			} finally {
				if (Security.getProvider(first[0].getName()) == null) Security.insertProviderAt(first[0], 1);
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			ServerSocket ss = new ServerSocket(Integer.getInteger("standin.port", 0), 50, InetAddress.getLoopbackAddress());
			for (String s : new String[] {"http", "https"}) {
				System.setProperty(s + ".proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
				System.setProperty(s + ".proxyPort", String.valueOf(ss.getLocalPort()));
			}
			Thread t = new Thread(() -> {
				while (true) {
					try { Socket c = ss.accept(); POOL.execute(() -> serve(c)); } catch (IOException e) { return; }
				}
			}, "standin-accept");
			t.setDaemon(true);
			t.start();
			socket = ss;
			return ss.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server failed to start", e);
		}
	}

	private static KeyStore load(File f) {
		try (InputStream in = Files.newInputStream(f.toPath())) {
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			ks.load(in, PASS);
			return ks.getCertificate("standin") == null ? null : ks;
		} catch (Exception e) {
			return null;
		}
	}

	private static List<Object> sanNames(KeyStore ks) throws Exception {
		List<Object> l = new ArrayList<>();
		for (List<?> n : ((X509Certificate) ks.getCertificate("standin")).getSubjectAlternativeNames()) l.add(n.get(1));
		return l;
	}

	/** Forgets everything the requests told the stand-in (accounts, tokens, devices, transactions, logs...). */
	public static void reset() { synchronized (Api.class) { Api.reset(); } }
	/** Puts a maintenance under way (notice, /contents/maintenance and the maintenance CDN report it) or ends it. */
	public static void setMaintenance(boolean on, String message) { synchronized (Api.class) { Api.maintenance = on; Api.maintenanceMessage = message == null ? "" : message; } }
	/** Puts the device with this advertising id and the one with this UUID on the maintenance CDN's pass lists (adidlist, whiteuuidlist) in place of any before; null lists none. */
	public static void setMaintenancePass(String adid, String uuid) {
		synchronized (Api.class) {
			Api.passAdids.clear();
			Api.passUuids.clear();
			if (adid != null) Api.passAdids.add(adid);
			if (uuid != null) Api.passUuids.add(uuid);
		}
	}
	/** The time in ms the maintenance CDN tells (current_datetime, with seven fraction digits) and sets its window around; 0: the real time. */
	public static void setMaintenanceClock(long millis) { synchronized (Api.class) { Api.maintenanceClock = millis; } }
	/** Turns the login's invite and agreement pages on (/contents/start answers url.invite_url and url.agreement_url, /web/ pages) or off. */
	public static void setLoginPages(boolean on) { synchronized (Api.class) { Api.loginPages = on; } }
	/** Invalidates every access token issued so far: the next MAPI call answers 401 and the client fetches a new one. */
	public static void expireTokens() { synchronized (Api.class) { Api.tokens.clear(); Api.tokenGeneration++; } }
	/** The next encrypted answer is sent with a broken body (the client cannot decrypt it). */
	public static void corruptNextResponse() { synchronized (Api.class) { Api.corruptNext = true; } }
	/** Log bodies received (/log/platform, /log/game, /log/device, /session/on), each with its "path". */
	public static List<JSONObject> logs() { synchronized (Api.class) { return new ArrayList<>(Api.logs); } }
	/** "METHOD host path" of every request received, in order. */
	public static List<String> calls() { synchronized (Api.class) { return new ArrayList<>(Api.calls); } }
	/** Files received by /file/upload-from-binary, keyed "container/file_name". */
	public static Map<String, byte[]> uploads() { synchronized (Api.class) { return new LinkedHashMap<>(Api.uploads); } }
	/** Adds a product to the billing catalogue (product list, transaction ids). */
	public static void addProduct(String productId, String price, String currency) {
		synchronized (Api.class) { Api.products.put(productId, Api.obj("product_id", productId, "store_product_id", productId, "price", price, "currency_code", currency)); }
	}
	/** Adds a banner; type "BNT001" (image: content is the image URL) or "BNT002" (html). Returns its id. */
	public static int addBanner(String type, String content, String link, int priority) {
		synchronized (Api.class) {
			int id = Api.banners.size() + 1;
			Api.banners.add(Api.obj("banner_id", id, "banner_code", "B" + id, "banner_type", type, "banner_name", "banner " + id,
					"content", content, "link", link, "is_close_checkbox", true, "priority", priority));
			return id;
		}
	}
	/** Marks the newest delivered purchase of a product as refunded (the account gets a refund block); its transaction id, null if none. */
	public static String refund(String productId) {
		synchronized (Api.class) {
			JSONObject last = null;
			for (JSONObject tx : Api.txs.values()) if (productId.equals(tx.optString("product_id")) && "delivered".equals(tx.optString("state"))) last = tx;
			if (last == null) return null;
			Api.put(last, "state", "refunded");
			return last.optString("transaction_id");
		}
	}
	/** Blocks or unblocks a game account from signing in (login answers block_info.auth and block_popup). */
	public static void block(int gameAccountNo, boolean on) { block(gameAccountNo, on, true); }
	/** Blocks or unblocks a game account; auth false: the login shows the block page and goes on (block_popup alone). */
	public static void block(int gameAccountNo, boolean on, boolean auth) {
		synchronized (Api.class) { Api.Acct a = Api.accounts.get(gameAccountNo); if (a != null) { a.blocked = on; a.auth = auth; } }
	}
	/** Turns a game account's MFA on or off (/mfa/user-auth-info answers is_mfa and the account's mfa_url). */
	public static void setMfa(int gameAccountNo, boolean on) { synchronized (Api.class) { Api.Acct a = Api.accounts.get(gameAccountNo); if (a != null) a.mfa = on; } }
	/** The user signed in on the web sign-in pages (OAuth/Authorize, /account/.../Authorize); null id: none (sign-in cancelled). */
	public static void setWebUser(String id, String email, String nickname) {
		synchronized (Api.class) { Api.webUser = id == null ? null : Api.obj("id", id, "email", email, "nickname", nickname); }
	}
	/** The account hosts answer 401 to this web user's /Account/GetInfo, whatever its token (the user took the profile access back); null: to none. */
	public static void revokeInfo(String id) { synchronized (Api.class) { Api.infoRevoked = id; } }
	/** Adds a web view code to the notice's custom_url list: code opens /web/ + page (which may carry markers such as "#modal"). */
	public static void addCustomUrl(String code, String page) { synchronized (Api.class) { Api.customPages.put(code, page); } }
	/** A paid online (store "thirdparty") purchase the web shop reported: listed by /billingonline/unconsume-list. */
	public static String payOnline(int gameAccountNo, String productId) {
		synchronized (Api.class) {
			JSONObject p = Api.products.get(productId);
			if (p == null || !Api.accounts.containsKey(gameAccountNo)) return null;
			JSONObject tx = Api.newTx(gameAccountNo, productId, "thirdparty");
			String order = "ONL." + tx.optString("transaction_id");
			Api.put(tx, "state", "paid");
			Api.put(tx, "order_id", order);
			Api.put(tx, "price", p.optString("price"));
			Api.put(tx, "currency_code", p.optString("currency_code"));
			Api.orders.put(order, tx.optString("transaction_id"));
			return tx.optString("transaction_id");
		}
	}
	/** The game account a partner user is linked to, 0 if none. */
	public static int gameAccountNo(String partnerCode, String partnerUserId) {
		synchronized (Api.class) { Api.Acct a = Api.byPartner.get(partnerCode + "|" + partnerUserId); return a == null ? 0 : a.no; }
	}
	/** The signature the Play / ONE store stand-ins give a paid receipt: Base64 (standard, padded) of SHA-256 of the receipt JSON. */
	static String storeSignature(String receiptJson) { return Base64.getEncoder().encodeToString(sha256(receiptJson)); }

	/** The purchase id the Samsung stand-in gives a paid purchase: lower-case hex of SHA-256 of its payment id. */
	static String samsungPurchaseId(String paymentId) { return hex(sha256(paymentId)); }

	static byte[] sha256(String data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] mac(String data) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(KEY.getBytes(UTF_8), "HmacSHA256"));
			return m.doFinal(data.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static String sessionKey(String token, String uuid) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest((SALT + token + uuid).getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] gcm(boolean encrypt, String key, byte[] in) throws InvalidCipherTextException {
		GCMModeCipher c = GCMBlockCipher.newInstance(AESEngine.newInstance());
		c.init(encrypt, new AEADParameters(new KeyParameter(key.getBytes(UTF_8)), 128, SALT.getBytes(UTF_8), null));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		return n == out.length ? out : java.util.Arrays.copyOf(out, n);
	}

	/** Body text as Base64 (raw, or JSON-quoted as a Retrofit converter may send it) to bytes; null if not Base64. */
	static byte[] unBase64(String s) {
		s = s.trim();
		if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1)
			s = s.substring(1, s.length() - 1).replace("\\n", "").replace("\\r", "").replace("\\/", "/").replace("\\u003d", "=").replace("\\u002b", "+");
		try {
			return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static final class Req {
		String method, host, path, query = "", uuid = "", token = "", base;
		final Map<String, String> head = new HashMap<>();
		byte[] body = new byte[0];

		String h(String k) { return head.get(k); }

		Map<String, String> params(String s) {
			Map<String, String> m = new LinkedHashMap<>();
			for (String kv : (s == null ? "" : s).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
			}
			return m;
		}

		Map<String, String> query() { return params(query); }
		Map<String, String> form() { return params(new String(body, UTF_8)); }

		String bearer() {
			String a = h("authorization");
			return a == null ? "" : a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a.trim();
		}

		private static String dec(String s) {
			try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
		}
	}

	static final class Resp {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, String> head = new LinkedHashMap<>();

		Resp(int code, String type, String body) {
			this.code = code;
			this.type = type;
			this.body = body.getBytes(UTF_8);
		}

		Resp with(String k, String v) { head.put(k, v); return this; }
	}

	static boolean known(String host) {
		for (String d : DOMAINS) if (host.endsWith(d)) return true;
		return false;
	}

	private static void serve(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(60000);
			Req r = read(c.getInputStream());
			if (r == null) return;
			if ("CONNECT".equals(r.method)) {
				String host = r.path.replaceFirst(":\\d+$", "").toLowerCase();
				if (!known(host)) { write(c.getOutputStream(), new Resp(403, "text/plain", "host not served")); return; }
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
				c.getOutputStream().flush();
				try (SSLSocket t = (SSLSocket) serverTls.getSocketFactory().createSocket(c, host, c.getPort(), true)) {
					t.setUseClientMode(false);
					Req in = read(t.getInputStream());
					if (in != null) { in.host = host; write(t.getOutputStream(), answer(in)); }
				}
			} else {
				URI u = URI.create(r.path);
				r.host = u.getHost() == null ? String.valueOf(r.h("host")).replaceFirst(":\\d+$", "") : u.getHost().toLowerCase();
				r.path = u.getRawPath();
				r.query = u.getRawQuery();
				write(c.getOutputStream(), known(r.host) ? answer(r) : new Resp(403, "text/plain", "host not served"));
			}
		} catch (Exception e) {
			return;
		}
	}

	private static Resp answer(Req r) {
		int q = r.path.indexOf('?');
		if (q >= 0) { r.query = r.path.substring(q + 1); r.path = r.path.substring(0, q); }
		try {
			synchronized (Api.class) { return Api.handle(r); }
		} catch (Exception e) {
			return new Resp(500, "text/plain", String.valueOf(e));
		}
	}

	private static Req read(InputStream in) throws IOException {
		String first = line(in);
		if (first.isEmpty()) return null;
		String[] p = first.split(" ");
		if (p.length < 2) return null;
		Req r = new Req();
		r.method = p[0].toUpperCase();
		r.path = p[1];
		for (String l = line(in); !l.isEmpty(); l = line(in)) {
			int i = l.indexOf(':');
			if (i > 0) r.head.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
		}
		if ("chunked".equalsIgnoreCase(r.h("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
			while (!line(in).isEmpty()) ;
			r.body = b.toByteArray();
		} else if (r.h("content-length") != null) {
			r.body = in.readNBytes(Integer.parseInt(r.h("content-length")));
		}
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
		return b.toString(UTF_8);
	}

	private static void write(OutputStream out, Resp r) throws IOException {
		String reason = r.code == 200 ? "OK" : r.code == 302 ? "Found" : r.code == 400 ? "Bad Request" : r.code == 401 ? "Unauthorized"
				: r.code == 403 ? "Forbidden" : r.code == 404 ? "Not Found" : "Error";
		StringBuilder h = new StringBuilder("HTTP/1.1 " + r.code + " " + reason + "\r\nContent-Type: " + r.type
				+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
		r.head.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
		out.write(h.append("\r\n").toString().getBytes(UTF_8));
		out.write(r.body);
		out.flush();
	}

	static JSONArray arr(Iterable<?> items) {
		JSONArray a = new JSONArray();
		for (Object o : items) a.put(o);
		return a;
	}
}
