// Stand-in for the platform's HTTP servers: the endpoints and the in-memory state they keep (see Server for the transport).
package standin.server;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the requests Server hands to handle, choosing a backend by host: the mapi and sapi
 * hosts, a maintenance CDN, a Naver profile endpoint, an SSO login and, for any other host, OAuth
 * portal pages. On the mapi hosts a GET gets an HTML page or an Authorize redirect, and
 * /oauth/token issues access tokens. Other paths need one of those tokens and a body sealed with
 * Server.gcm under Server.sessionKey; the key is tried with the uuid header, then each uuid seen
 * before, then an empty uuid. The matching MAPI handler runs and its JSON reply is sealed with the
 * same key. Every handler reads and changes the shared static maps, which reset() empties, and a
 * thrown Fail becomes a reply carrying its return_code and memo.
 */
final class Api {
	static final class Acct {
		final int no;
		final String pin;
		final List<String> partners = new ArrayList<>();
		boolean blocked, auth, mfa;

		Acct(int no) { this.no = no; this.pin = "P" + Integer.toHexString(no * 7919).toUpperCase(); }
	}

	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String memo) { super(memo); this.code = code; }
	}

	interface H { JSONObject on(Server.Req r, JSONObject b) throws Exception; }

	static final Set<String> PARTNERS = new HashSet<>(Arrays.asList("PTN000", "PTN001", "PTN002", "PTN003", "PTN004", "PTN005", "PTN006",
			"PTN007", "PTN008", "PTN010", "PTN011", "PTN012", "PTN013", "PTN014", "PTN015", "PTN016", "PTN999"));
	static final Set<String> ISSUED_HERE = new HashSet<>(Arrays.asList("PTN001", "PTN008", "PTN012", "PTN013", "PTN014", "PTN015", "PTN016"));
	static final String[] PAGES = {"notice", "event", "cs", "faq", "coupon", "post", "community", "mfa", "block_message", "refund_purchase"};
	static final String[] AUTH = {"welbelor_global_auth", "welbelor_kr_auth", "welbelor_jp_auth", "naver_auth", "twitter_auth", "line_auth",
			"nintendo_dev_auth", "nintendo_auth", "welbelor_email_auth"};
	static final Map<String, H> MAPI = new HashMap<>();

	static boolean maintenance, corruptNext, loginPages;
	static String maintenanceMessage = "", infoRevoked;
	static long maintenanceClock; // the maintenance CDN's time; 0: the real time
	static final List<String> passAdids = new ArrayList<>(), passUuids = new ArrayList<>();
	static int tokenGeneration, nextAccount, nextTx;
	static JSONObject webUser;
	static final Map<String, String> customPages = new LinkedHashMap<>();
	static final Map<String, String> tokens = new HashMap<>(), clients = new HashMap<>(), orders = new HashMap<>(), pgsPlayers = new HashMap<>();
	static final Map<String, JSONObject> webTokens = new HashMap<>(), codes = new HashMap<>(), txs = new LinkedHashMap<>(), devices = new HashMap<>(),
			pushSettings = new HashMap<>(), products = new LinkedHashMap<>();
	static final Map<Integer, Acct> accounts = new HashMap<>();
	static final Map<String, Acct> byPartner = new HashMap<>();
	static final Map<String, Set<String>> tags = new HashMap<>();
	static final Map<String, byte[]> uploads = new LinkedHashMap<>();
	static final Set<String> uuids = new HashSet<>();
	static final List<JSONObject> logs = new ArrayList<>(), banners = new ArrayList<>();
	static final List<String> calls = new ArrayList<>();

	static {
		reset();
	}

	static void reset() {
		maintenance = corruptNext = loginPages = false;
		maintenanceMessage = "";
		maintenanceClock = 0;
		passAdids.clear();
		passUuids.clear();
		nextAccount = 1000000;
		nextTx = 0;
		webUser = null;
		infoRevoked = null;
		for (Map<?, ?> m : Arrays.asList(tokens, clients, orders, pgsPlayers, webTokens, codes, txs, devices, pushSettings, products, accounts,
				byPartner, tags, uploads)) m.clear();
		uuids.clear();
		logs.clear();
		banners.clear();
		customPages.clear();
		calls.clear();
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject ok(Object... kv) { return put(put(obj(kv), "return_code", 1), "memo", "success"); }

	static String need(JSONObject b, String k, int code) {
		String v = b.optString(k).trim();
		if (v.isEmpty()) throw new Fail(code, k + " is required");
		return v;
	}

	static Acct acct(JSONObject b, String k) {
		Acct a = accounts.get(b.optInt(k));
		if (a == null) throw new Fail(90104, "no game account " + b.opt(k));
		return a;
	}

	static String rnd(String prefix) { return prefix + UUID.randomUUID().toString().replace("-", ""); }

	static String secret(String clientId) { return Server.hex(Server.mac("client:" + clientId)).substring(0, 32); }

	static Server.Resp json(int code, JSONObject o) { return new Server.Resp(code, "application/json; charset=utf-8", o.toString()); }

	static Server.Resp html(String title, String body) {
		return new Server.Resp(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	static String enc(String s) {
		try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	static Acct link(Acct a, String key) {
		a.partners.add(key);
		byPartner.put(key, a);
		return a;
	}

	static void unlink(Acct a, String key) {
		if (!a.partners.remove(key)) throw new Fail(90105, "partner " + key + " is not linked to " + a.no);
		byPartner.remove(key);
		if (a.partners.isEmpty()) accounts.remove(a.no);
	}

	static String partnerOn(Acct a, JSONObject b, String prefix) {
		String key = need(b, prefix + "partner_code", 90002) + "|" + need(b, prefix + "partner_user_id", 90002);
		if (a != null && !a.partners.contains(key)) throw new Fail(90105, "partner " + key + " is not linked to " + a.no);
		return key;
	}

	/** A partner's token is checked where this server issued it, the guest's is its user id, others must be present. */
	static String checkedPartner(JSONObject b, String prefix, String tokenKey) {
		String code = need(b, prefix + "partner_code", 90002), id = need(b, prefix + "partner_user_id", 90002), token = b.optString(tokenKey);
		JSONObject u = webTokens.get(token);
		boolean ok = PARTNERS.contains(code) && ("PTN007".equals(code) ? id.equals(token)
				: ISSUED_HERE.contains(code) ? u != null && id.equals(u.optString("id")) : !token.isEmpty());
		if (!ok) throw new Fail(90002, "partner " + code + " user " + id + " not verified");
		return code + "|" + id;
	}

	static JSONObject blockInfo(Acct a) {
		boolean refund = false;
		for (JSONObject t : txs.values()) refund |= t.optInt("game_account_no") == a.no && "refunded".equals(t.optString("state"));
		return obj("auth", a.blocked && a.auth, "block_popup", a.blocked, "refund", refund);
	}

	static JSONObject account(Acct a, Object... more) {
		JSONArray ps = new JSONArray();
		for (String k : a.partners) ps.put(obj("partner_code", k.split("\\|", 2)[0], "partner_user_id", k.split("\\|", 2)[1]));
		return put(put(put(put(ok(more), "game_account_no", a.no), "pin_id", a.pin), "partners", ps), "block_info", blockInfo(a));
	}

	static JSONObject issue(String issuer, JSONObject user) {
		JSONObject t = obj("id", user.optString("id"), "email", user.optString("email"), "nickname", user.optString("nickname"),
				"id_token", rnd("ID"), "access_token", rnd("AC"), "refresh_token", rnd("RF"), "expires_in", 3600, "token_type", "Bearer");
		for (String k : new String[] {"id_token", "access_token", "refresh_token"}) webTokens.put(t.optString(k), put(copy(user), "issuer", issuer));
		return t;
	}

	static JSONObject newTx(int account, String productId, String store) {
		String tid = String.format("TX%06d", ++nextTx);
		JSONObject tx = obj("transaction_id", tid, "game_account_no", account, "product_id", productId, "store_type", store, "state", "started");
		txs.put(tid, tx);
		return tx;
	}

	static JSONObject list(String key, List<JSONObject> items) { return ok("total_count", items.size(), key, Server.arr(items)); }

	static Server.Resp handle(Server.Req r) throws Exception {
		calls.add(r.method + " " + r.host + " " + r.path);
		String host = r.host, path = r.path;
		if (host.endsWith("mapi.nimbus.example") || host.endsWith("sapi.nimbus.example")) {
			if (path.startsWith("/v4/")) r.path = path = path.substring(3);
			r.base = "https://" + host + "/v4";
			if ("GET".equals(r.method)) return page(r, path);
			if ("/oauth/token".equals(path)) return oauthToken(r);
			return mapi(r, path);
		}
		if (host.endsWith("maintenance.welbelor.com")) return cdn(r, host);
		if (host.endsWith("apis.naver.com")) return naver(r);
		if (host.endsWith("member.vendor.example")) return sso(r);
		return portal(r, host.substring(host.indexOf('.') + 1), path);
	}

	static Server.Resp mapi(Server.Req r, String path) throws Exception {
		r.token = r.bearer();
		if (!tokens.containsKey(r.token)) return new Server.Resp(401, "text/plain", "access token unknown or expired");
		H h = MAPI.get(path.startsWith("/account/") && path.endsWith("/me") ? "/account/me" : path);
		if (h == null) return new Server.Resp(404, "text/plain", "no endpoint " + path);
		byte[] raw = Server.unBase64(new String(r.body, UTF_8));
		List<String> candidates = new ArrayList<>();
		if (r.h("uuid") != null) candidates.add(r.h("uuid"));
		candidates.addAll(uuids);
		candidates.add("");
		String plain = null;
		for (String u : candidates) {
			try {
				plain = new String(Server.gcm(false, Server.sessionKey(r.token, u), raw == null ? new byte[0] : raw), UTF_8);
				r.uuid = u;
				break;
			} catch (Exception e) {
				plain = null;
			}
		}
		if (raw == null || plain == null) return new Server.Resp(400, "text/plain", "body is not encrypted with this session's key");
		if (!r.uuid.isEmpty()) uuids.add(r.uuid);
		JSONObject res;
		try {
			JSONObject b = new JSONObject(plain);
			if (b.optString("service_code").isEmpty()) throw new Fail(90001, "service_code is required");
			if (!b.optString("uuid").isEmpty()) uuids.add(b.optString("uuid"));
			res = h.on(r, b);
		} catch (Fail f) {
			res = obj("return_code", f.code, "memo", f.getMessage());
		} catch (JSONException e) {
			res = obj("return_code", 90001, "memo", "malformed request: " + e.getMessage());
		}
		byte[] out = Server.gcm(true, Server.sessionKey(r.token, r.uuid), res.toString().getBytes(UTF_8));
		if (corruptNext) { corruptNext = false; out[out.length - 1] ^= 1; }
		return new Server.Resp(200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(out));
	}

	static Server.Resp oauthToken(Server.Req r) {
		Map<String, String> f = r.form();
		String id = f.getOrDefault("client_id", ""), sec = f.getOrDefault("client_secret", "");
		if (!"client_credentials".equals(f.get("grant_type"))) return json(400, obj("error", "unsupported_grant_type"));
		if (id.isEmpty() || sec.isEmpty() || !sec.equals(clients.computeIfAbsent(id, k -> sec))) return json(401, obj("error", "invalid_client"));
		String token = "AT" + Server.hex(Server.mac(id + "#" + tokenGeneration)).substring(0, 40);
		tokens.put(token, id);
		return json(200, obj("access_token", token, "refresh_token", "RT" + token.substring(2), "expires_in", 86400, "token_type", "Bearer"));
	}

	static {
		H log = (r, b) -> { logs.add(put(copy(b), "path", r.path)); return ok(); };
		for (String p : new String[] {"/log/platform", "/log/game", "/log/device", "/session/on"}) MAPI.put(p, log);

		MAPI.put("/user/update-gameaccount-token", (r, b) -> { acct(b, "game_account_no"); need(b, "partner_user_token", 90002); return ok(); });
		MAPI.put("/user/login", (r, b) -> {
			String key = checkedPartner(b, "", "partner_user_token");
			Acct a = byPartner.get(key);
			boolean created = a == null;
			if (created) accounts.put(++nextAccount, a = link(new Acct(nextAccount), key));
			return account(a, "is_new_account", created, "partner_code", key.split("\\|", 2)[0], "partner_user_id", key.split("\\|", 2)[1],
					"terms_country", b.optString("country", "kr").toLowerCase());
		});
		MAPI.put("/user/logout", (r, b) -> account(acct(b, "game_account_no")));
		MAPI.put("/user/me", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			String[] first = a.partners.get(0).split("\\|", 2);
			return account(a, "partner_type", first[0], "partner_user_id", first[1]);
		});
		H disconnect = (r, b) -> { Acct a = acct(b, "game_account_no"); unlink(a, partnerOn(a, b, "")); return ok("game_account_no", a.no); };
		MAPI.put("/user/disconnect", disconnect);
		MAPI.put("/user/disconnect-by-load", disconnect);
		MAPI.put("/user/get-added-partner-list", (r, b) -> {
			JSONObject a = account(acct(b, "game_account_no"));
			return put(put(a, "items", a.get("partners")), "total_count", a.getJSONArray("partners").length());
		});
		MAPI.put("/user/check-exist-gameaccount", (r, b) -> {
			boolean push = false;
			for (JSONObject s : pushSettings.values()) push |= s.optString("uuid").equals(b.optString("uuid"));
			boolean exist = byPartner.containsKey(partnerOn(null, b, ""));
			return ok("exist_account", exist, "exist_push_token", push, "is_invite_account", exist);
		});
		MAPI.put("/user/change-partner", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			String from = partnerOn(a, b, ""), to = checkedPartner(b, "new_", "new_partner_user_token");
			Acct other = byPartner.get(to);
			if (other != null && other != a) throw new Fail(90111, "partner already linked to game account " + other.no);
			if (other == null) link(a, to);
			if (!from.equals(to)) unlink(a, from);
			return account(a);
		});
		MAPI.put("/user/multi-add-partner", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			partnerOn(a, b, "");
			String add = checkedPartner(b, "add_", "add_partner_user_token");
			Acct other = byPartner.get(add);
			if (other != null && other != a)
				return obj("return_code", 90130, "memo", "partner linked to another game account", "game_account_no", other.no, "pin_id", other.pin);
			for (String k : a.partners)
				if (other == null && k.startsWith(add.split("\\|", 2)[0] + "|")) throw new Fail(90132, "account already has a " + k.split("\\|")[0] + " partner");
			return account(other == null ? link(a, add) : a);
		});
		MAPI.put("/user/multi-overwrite-partner", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			partnerOn(a, b, "");
			String ow = checkedPartner(b, "overwrite_", "overwrite_partner_user_token");
			Acct other = byPartner.get(ow);
			if (other != a) {
				if (other != null) unlink(other, ow);
				link(a, ow);
			}
			return account(a);
		});
		MAPI.put("/user/block-cancel-gameaccount-bulk", (r, b) -> {
			Acct a = acct(b, b.has("game_account_no_list") ? "game_account_no_list" : "game_account_no");
			if (blockInfo(a).optBoolean("refund")) throw new Fail(90109, "refunds still outstanding");
			a.blocked = false;
			return account(a);
		});
		MAPI.put("/user/check-pgs-gameaccount", (r, b) -> {
			String player = b.optString("player_id", b.optString("partner_user_id"));
			Acct a = byPartner.get("PTN010|" + player);
			for (String k : byPartner.keySet()) if (a == null && pgsPlayers.containsKey(player) && k.endsWith("|" + pgsPlayers.get(player))) a = byPartner.get(k);
			return ok("game_account_no", a == null ? 0 : a.no, "pin_id", a == null ? "" : a.pin);
		});

		MAPI.put("/contents/start", (r, b) -> notice(r, b));
		MAPI.put("/contents/maintenance", (r, b) -> ok("is_maintenance", maintenance, "message", maintenanceMessage,
				"maintenance", obj("is_open", !maintenance, "message", maintenanceMessage)));
		MAPI.put("/contents/banner", (r, b) -> list("items", banners));
		MAPI.put("/contents/service-region-group", (r, b) -> {
			String c = need(b, "country", 90523).toLowerCase();
			return ok("country", c, "service_region_group", c.toUpperCase(), "url", notice(r, b).get("url"));
		});

		MAPI.put("/push/regist-device", (r, b) -> {
			need(b, "device_token", 90401);
			devices.put(b.optString("uuid"), b);
			return ok("device_token", b.optString("device_token"));
		});
		MAPI.put("/push/update-device", (r, b) -> {
			JSONObject p = b.optJSONObject("params");
			Acct a = acct(p == null ? new JSONObject() : p, "game_account_no");
			if (!a.pin.equals(p.optString("pin_id"))) throw new Fail(90104, "pin_id does not match game account " + a.no);
			JSONObject d = devices.computeIfAbsent(b.optString("uuid"), k -> new JSONObject());
			put(put(d, "device_token", need(b, "device_token", 90407)), "game_account_no", a.no);
			return ok("game_account_no", a.no);
		});
		MAPI.put("/push/delete-device", (r, b) -> {
			if (devices.remove(b.optString("uuid")) == null) throw new Fail(90405, "no device registered for this uuid");
			tags.remove(b.optString("uuid"));
			return ok();
		});
		MAPI.put("/push/regist-tag", (r, b) -> {
			Set<String> t = tags.computeIfAbsent(b.optString("uuid"), k -> new HashSet<>());
			t.add(need(b, "tag", 90401));
			return ok("tags", Server.arr(t));
		});
		MAPI.put("/push/delete-tag", (r, b) -> {
			Set<String> t = tags.getOrDefault(b.optString("uuid"), new HashSet<>());
			if (!t.remove(need(b, "tag", 90405))) throw new Fail(90405, "tag not registered");
			return ok("tags", Server.arr(t));
		});
		MAPI.put("/push/set-push-notification", (r, b) -> {
			JSONObject s = obj("uuid", b.optString("uuid"));
			for (String k : new String[] {"push_allow", "game_push_allow", "night_push_allow", "custom_push_allow"}) put(s, k, b.optBoolean(k));
			pushSettings.put(need(b, "device_token", 90403), s);
			return put(new JSONObject(s.toString()), "return_code", 1).put("memo", "success");
		});
		MAPI.put("/push/get-push-notification", (r, b) -> {
			JSONObject s = pushSettings.getOrDefault(need(b, "device_token", 90403), new JSONObject());
			return ok("push_allow", s.optBoolean("push_allow"), "game_push_allow", s.optBoolean("game_push_allow"),
					"night_push_allow", s.optBoolean("night_push_allow"), "custom_push_allow", s.optBoolean("custom_push_allow"));
		});
		MAPI.put("/push/update-push-notification", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			if (!a.pin.equals(b.optString("pin_id"))) throw new Fail(90104, "pin_id does not match game account " + a.no);
			put(pushSettings.computeIfAbsent(need(b, "device_token", 90403), k -> obj("uuid", b.optString("uuid"))), "game_account_no", a.no);
			return ok("game_account_no", a.no);
		});
		MAPI.put("/push/open", (r, b) -> {
			if (b.optInt("push_no") <= 0) throw new Fail(90402, "push_no is required");
			logs.add(put(copy(b), "path", r.path));
			return ok("push_no", b.optInt("push_no"));
		});

		H productList = (r, b) -> { need(b, "store_type", 90212); return list("items", new ArrayList<>(products.values())); };
		MAPI.put("/billing/product-list", productList);
		MAPI.put("/billingonline/product", productList);
		MAPI.put("/billing/tid", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			String pid = need(b, "product_id", 90212);
			if (!products.containsKey(pid)) throw new Fail(90212, "no product " + pid);
			JSONObject tx = newTx(a.no, pid, need(b, "store_type", 90201));
			for (String k : new String[] {"world_id", "character_id", "developer_payload"}) put(tx, k, b.optString(k));
			return ok("transaction_id", tx.optString("transaction_id"));
		});
		MAPI.put("/billing/verify", (r, b) -> verify(b, "refund".equals(b.optString("purchase_type"))));
		MAPI.put("/billing/purchase-complete", (r, b) -> verify(b, true));
		MAPI.put("/billing/refund-list", (r, b) -> txList(acct(b, "game_account_no"), null, "refunded"));
		MAPI.put("/billingonline/unconsume-list", (r, b) -> txList(acct(b, "game_account_no"), "thirdparty", "paid"));

		MAPI.put("/game/google-play-game-service-sign-in", (r, b) -> {
			String player = need(b, "player_id", 90002);
			need(b, "auth_code", 90002);
			pgsPlayers.put(player, b.optString("partner_user_id"));
			return ok("player_id", player, "app_id", b.optString("app_id"), "email", "", "display_name", "");
		});
		MAPI.put("/game/google-play-game-service-sign-out", (r, b) -> {
			if (pgsPlayers.remove(need(b, "player_id", 90002)) == null) throw new Fail(90002, "player not signed in");
			return ok();
		});
		MAPI.put("/file/upload-from-binary", (r, b) -> {
			String name = need(b, "container", 90001) + "/" + need(b, "file_name", 90001);
			byte[] data;
			try {
				data = Base64.getMimeDecoder().decode(need(b, "data", 90001));
			} catch (IllegalArgumentException e) {
				throw new Fail(90001, "data is not Base64");
			}
			uploads.put(name, data);
			return ok("file_name", b.optString("file_name"), "size", data.length);
		});
		MAPI.put("/account/nimbusemail/ticket", (r, b) -> {
			String[] id = need(b, "partner_user_id", 90002).split(",");
			JSONObject u = webTokens.get(b.optString("partner_user_token"));
			if (u == null || !u.optString("id").equals(id[id.length - 1])) throw new Fail(90002, "partner token not verified");
			return ok("welbelor_email_ticket", rnd("TK"));
		});
		MAPI.put("/mfa/user-auth-info", (r, b) -> {
			Acct a = acct(b, "game_account_no");
			return ok("game_account_no", a.no, "is_mfa", a.mfa, "mfa_url", a.mfa ? r.base + "/web/mfa?game_account_no=" + a.no : "");
		});
		MAPI.put("/account/me", (r, b) -> {
			String kind = r.path.replaceAll(".*/account/([^/]+)/me$", "$1");
			for (String k : new String[] {"refresh_token", "access_token", "id_token"}) {
				JSONObject u = webTokens.get(b.optString(k));
				if (u != null && kind.equals(u.optString("issuer"))) return put(issue(kind, u), "return_code", 1).put("memo", "success");
			}
			throw new Fail(90002, "token not issued for " + kind);
		});
	}

	static JSONObject verify(JSONObject b, boolean refund) throws JSONException {
		String tid = need(b, "transaction_id", 90231);
		JSONObject tx = txs.get(tid);
		if (tx == null) throw new Fail(90231, "no transaction " + tid);
		Acct a = acct(b, "game_account_no");
		if (tx.optInt("game_account_no") != a.no || !tx.optString("product_id").equals(b.optString("product_id")))
			throw new Fail(90204, "transaction " + tid + " is not for this account and product");
		String state = tx.optString("state"), order;
		if ("thirdparty".equals(tx.optString("store_type"))) {
			if (!"paid".equals(state) && !"delivered".equals(state)) throw new Fail(90203, "transaction " + tid + " is not paid");
			order = tx.optString("order_id");
		} else {
			order = receipt(b);
		}
		String prev = orders.get(order);
		if (prev != null && !prev.equals(tid)) throw new Fail(90206, "order " + order + " already used");
		if (refund) {
			if (!"refunded".equals(state) && !"recovered".equals(state)) throw new Fail(90204, "transaction " + tid + " was not refunded");
			put(tx, "state", "recovered").put("recovery_order_id", order);
		} else {
			if ("delivered".equals(state) && !order.equals(tx.optString("order_id"))) throw new Fail(90204, "transaction " + tid + " already delivered");
			if (!"started".equals(state) && !"paid".equals(state) && !"delivered".equals(state)) throw new Fail(90204, "transaction " + tid + " is " + state);
			put(tx, "state", "delivered").put("order_id", order).put("price", b.optString("price").isEmpty() ? products.getOrDefault(tx.optString("product_id"), new JSONObject()).optString("price", "0") : b.optString("price"))
					.put("currency_code", b.optString("currency_code"));
		}
		orders.put(order, tid);
		return ok("transaction_id", tid, "product_id", tx.optString("product_id"), "order_id", order);
	}

	/** A receipt is paid when the store stand-in signed it (Play, ONE store) or gave it the purchase id of its payment id (Samsung). */
	static String receipt(JSONObject b) {
		String data = b.optString("receipt_data"), sig = b.optString("signature");
		JSONObject r;
		try {
			r = new JSONObject(data);
		} catch (JSONException e) {
			throw new Fail(90203, "receipt_data is not a receipt");
		}
		JSONArray ids = r.optJSONArray("productIds");
		String pid = r.optString("productId", r.optString("itemId", ids == null ? "" : ids.optString(0))), order = r.optString("orderId");
		boolean signed = sig.isEmpty() ? Server.samsungPurchaseId(order).equals(r.optString("purchaseId")) : Server.storeSignature(data).equals(sig);
		if (!signed || order.isEmpty() || !pid.equals(b.optString("product_id"))) throw new Fail(90203, "receipt not verified");
		return order;
	}

	static JSONObject txList(Acct a, String store, String state) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject t : txs.values())
			if (t.optInt("game_account_no") == a.no && state.equals(t.optString("state")) && (store == null || store.equals(t.optString("store_type"))))
				items.add(obj("transaction_id", t.optString("transaction_id"), "product_id", t.optString("product_id"), "store_product_id",
						t.optString("product_id"), "order_id", t.optString("order_id"), "price", t.optString("price", "0"), "currency_code",
						t.optString("currency_code"), "store_type", t.optString("store_type")));
		return list("items", items);
	}

	static JSONObject notice(Server.Req r, JSONObject b) throws JSONException {
		String svc = b.optString("service_code"), w = r.base + "/web/";
		JSONObject url = obj("agreement_url", loginPages ? w + "agreement" : "", "invite_url", loginPages ? w + "invite" : "", "language_code", "en",
				"service_policy_url", obj("default", w + "service_policy"), "privacy_policy_url", obj("default", w + "privacy_policy"));
		for (String p : PAGES) put(url, p + "_url", w + p);
		JSONObject n = ok("log_level", 1, "is_multilogin", "SVC999".equals(svc), "is_service_region_group", false, "is_auto_pgs", false,
				"maintenance", obj("is_open", !maintenance, "message", maintenance ? maintenanceMessage : ""), "url", url,
				"custom_url", customUrls(w),
				"google_play_game_service", obj("client_id", svc.toLowerCase() + ".pgs"),
				"push_notification", obj("gcm", String.valueOf(svc.hashCode() & 0x7fffffff)),
				"play_store", obj("version", "6"), "one_store", obj("app_id", "OA" + svc, "public_key", Server.storeSignature("onestore:" + svc)));
		for (String s : AUTH) {
			String id = svc.toLowerCase() + "." + s;
			put(n, s, obj("client_id", id, "client_secret", secret(id), "client_callback_url", w + "callback/" + s, "client_name", s));
		}
		return n;
	}

	static JSONArray customUrls(String w) {
		JSONArray a = new JSONArray().put(obj("code", "billing_online", "url", w + "billing_online"));
		customPages.forEach((code, page) -> a.put(obj("code", code, "url", w + page)));
		return a;
	}

	static Server.Resp page(Server.Req r, String path) {
		Map<String, String> q = r.query();
		if (path.matches("/account/[^/]+/Authorize")) {
			String kind = path.split("/")[2], back = q.getOrDefault("returnUrl", "");
			if (back.isEmpty()) return new Server.Resp(400, "text/plain", "returnUrl is required");
			JSONObject code = webUser == null ? obj("return_code", 90135, "memo", "sign-in cancelled") : put(issue(kind, webUser), "return_code", 1);
			put(code, "state", q.getOrDefault("state", ""));
			return new Server.Resp(302, "text/plain", "").with("Location", back + "?code=" + enc(code.toString()));
		}
		if (!path.startsWith("/web/")) return new Server.Resp(404, "text/plain", "no page " + path);
		String name = path.substring(5);
		StringBuilder s = new StringBuilder("<ul>");
		q.forEach((k, v) -> s.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>"));
		s.append("</ul>");
		if (name.equals("maintenance")) s.append("<p>").append(esc(maintenance ? maintenanceMessage : "no maintenance")).append("</p>");
		if (name.equals("billing_online"))
			for (JSONObject p : products.values()) s.append("<p>").append(esc(p.optString("product_id") + " " + p.optString("price") + " " + p.optString("currency_code"))).append("</p>");
		return html(name, s.toString());
	}

	static Server.Resp cdn(Server.Req r, String host) {
		String client = r.path.replaceFirst("^/v1/?", "");
		if (!"GET".equals(r.method) || client.isEmpty() || client.contains("/")) return new Server.Resp(404, "text/plain", "no maintenance for " + r.path);
		long now = maintenanceClock != 0 ? maintenanceClock : System.currentTimeMillis();
		String web = "https://" + host.replace("maintenance.welbelor.com", "mapi.nimbus.example") + "/v4/web/maintenance";
		JSONObject c = obj("maintenance", maintenance, "url", obj("default", web), "message", obj("default", maintenanceMessage),
				"start", now - 60000, "end", now + 3600000, "adidlist", new JSONArray(passAdids), "whiteuuidlist", new JSONArray(passUuids));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return json(200, ok("current_datetime", f.format(new Date(now)), "contents", Server.hex(c.toString().getBytes(UTF_8)), "client_id", client));
	}

	static Server.Resp naver(Server.Req r) {
		String token = r.bearer();
		String[] u = com.nhn.android.naverlogin.OAuthLogin.getAccountForToken(token);
		if (u == null || !r.path.endsWith("/getUserProfile.xml"))
			return new Server.Resp(401, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>024</resultcode><message>Authentication failed</message></result></data>");
		return new Server.Resp(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>00</resultcode>"
				+ "<message>success</message></result><response><id>" + esc(u[0]) + "</id><email>" + esc(String.valueOf(u[1])) + "</email><nickname>"
				+ esc(String.valueOf(u[2])) + "</nickname></response></data>");
	}

	static Server.Resp sso(Server.Req r) {
		JSONObject u = webTokens.get(r.bearer());
		if (!r.path.endsWith("/login/MobileOauth")) return new Server.Resp(404, "text/plain", "no page " + r.path);
		if (!"PRC001".equals(r.form().get("providerCode"))) return new Server.Resp(400, "text/plain", "providerCode is required");
		if (u == null) return new Server.Resp(401, "text/plain", "token not issued here");
		return new Server.Resp(200, "text/plain", "ok").with("Set-Cookie", "standin_sso=" + rnd("") + "; Domain=.vendor.example; Path=/; Secure");
	}

	/** OAuth and account hosts of the publisher / vendor / sample-portal sign-ins. */
	static Server.Resp portal(Server.Req r, String issuer, String path) {
		Map<String, String> q = r.query(), f = r.form();
		if (path.equals("/OAuth/Authorize")) {
			String back = q.getOrDefault("redirect_uri", ""), state = "&state=" + enc(q.getOrDefault("state", ""));
			if (back.isEmpty() || q.getOrDefault("client_id", "").isEmpty()) return new Server.Resp(400, "text/plain", "client_id and redirect_uri are required");
			if (webUser == null) return new Server.Resp(302, "text/plain", "").with("Location", back + "?error=access_denied" + state);
			String code = rnd("CD");
			codes.put(code, put(put(copy(webUser), "client_id", q.get("client_id")), "issuer", issuer));
			return new Server.Resp(302, "text/plain", "").with("Location", back + "?code=" + code + state);
		}
		if (path.equals("/OAuth/Token")) {
			String id = f.getOrDefault("client_id", "");
			if (!secret(id).equals(f.get("client_secret"))) return json(401, obj("error", "invalid_client"));
			JSONObject u = "authorization_code".equals(f.get("grant_type")) ? codes.get(f.getOrDefault("code", ""))
					: "refresh_token".equals(f.get("grant_type")) ? webTokens.get(f.getOrDefault("refresh_token", "")) : null;
			if (u == null || !issuer.equals(u.optString("issuer")) || (u.has("client_id") && !id.equals(u.optString("client_id"))))
				return json(400, obj("error", "invalid_grant"));
			codes.remove(f.getOrDefault("code", "")); // a code is used once, by the client it was issued to
			return json(200, issue(issuer, u));
		}
		if (path.equals("/Account/GetInfo")) {
			JSONObject u = webTokens.get(r.bearer());
			if (u == null || !issuer.equals(u.optString("issuer")) || u.optString("id").equals(infoRevoked)) return json(401, obj("error", "invalid_token"));
			return json(200, obj("account_no", u.optString("id"), "email", u.optString("email"), "nickname", u.optString("nickname")));
		}
		return new Server.Resp(404, "text/plain", "no page " + path);
	}
}
