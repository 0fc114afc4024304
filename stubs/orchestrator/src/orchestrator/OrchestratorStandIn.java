/*
 * Stand-in for the DalraRia orchestrator, the server that logs users in and commands the VPN agents.
 * A small HTTP server on this machine's loopback (JDK HttpServer, Gson for JSON) that keeps the data of
 * stubs/orchestrator/orchestrator.json in memory and computes every answer from what it is sent:
 * customers, users and passwords, second factors (SMS codes it issues, TOTP authenticators), device
 * binding, SSO (authorization code with PKCE), DingTalk codes, password rules, sessions and their
 * tunnels. See stubs/README.md.
 */
package orchestrator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OrchestratorStandIn {
    public final JsonObject data;
    public final HttpServer server;
    public final String base;
    /** Logged-in sessions: token to {customer, user, deviceId}; a session may carry what the orchestrator asks for next. */
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Pending second factors and SSO codes: middle token or code to what they stand for. */
    public final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    /** The SMS gateway: the last code sent to each user ("customer/user"). */
    public final Map<String, String> smsSent = new ConcurrentHashMap<>();
    public final List<String> requests = new ArrayList<>();
    public final SecureRandom random = new SecureRandom();

    public OrchestratorStandIn(String dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static OrchestratorStandIn start() throws IOException {
        return new OrchestratorStandIn("stubs/orchestrator/orchestrator.json", 0);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OrchestratorStandIn orch = new OrchestratorStandIn(args.length > 0 ? args[0] : "stubs/orchestrator/orchestrator.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8480);
        System.out.println("orchestrator stand-in on " + orch.base);
    }

    // ------------------------------------------------------------------------------------------ HTTP

    static class Answer extends RuntimeException {
        final int code;
        final String body;

        Answer(int code, String body) {
            super(body, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject in = new JsonObject();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (raw.length > 0) {
                in = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String token = ex.getRequestHeaders().getFirst("X-LW-AUTH-HEADER");
            body = route(ex, path, query, in, token).toString();
        } catch (Answer a) {
            code = a.code;
            body = a.body;
        } catch (RuntimeException e) {
            code = 400;
            body = "Bad request: " + e.getMessage();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    JsonElement route(HttpExchange ex, String path, Map<String, String> q, JsonObject in, String token) {
        if (path.equals("/version")) {
            JsonObject v = data.getAsJsonObject("version").deepCopy();
            v.add("notice", data.get("notice"));
            v.addProperty("lowVersion", compare(q.getOrDefault("current", "0"), str(data, "minVersion")) < 0);
            return v;
        }
        String[] parts = path.split("/", 4);
        if (parts.length == 3 && parts[1].equals("customer")) {
            JsonObject customer = customer(parts[2]);
            JsonObject answer = new JsonObject();
            answer.addProperty("authUrl", base + "/c/" + parts[2] + "/auth");
            answer.add("authMethod", customer.get("authMethod"));
            return answer;
        }
        if (parts.length < 4 || !parts[1].equals("c")) {
            throw new Answer(404, "Not found");
        }
        String customerId = parts[2];
        JsonObject customer = customer(customerId);
        switch (parts[3]) {
            case "auth":
                return authenticate(customerId, in, token);
            case "binddevice":
                return bindDevice(customerId, in);
            case "verification/send": {
                // a login's second factor (middle token) or a forgotten password (user with a phone on record)
                JsonObject wait = str(in, "middleToken").isEmpty() ? null : pending.get(str(in, "middleToken"));
                JsonObject known = user(customerId, str(in, "username"));
                if (str(in, "middleToken").isEmpty() && (known == null || str(known, "phone").isEmpty())) {
                    throw new Answer(400, known == null ? "No such user" : "No phone number on record for this user");
                }
                if (!str(in, "middleToken").isEmpty() && (wait == null || !str(wait, "user").equals(str(in, "username")))) {
                    throw new Answer(400, "The verification has expired, please log in again");
                }
                smsSent.put(customerId + "/" + str(in, "username"), String.format("%06d", random.nextInt(1000000)));
                return ok();
            }
            case "pwdrules": {
                JsonObject rules = new JsonObject();
                rules.add("ruleArr", data.get("passwordRules"));
                rules.add("confirmPwdSame", data.get("confirmPwdSame"));
                return rules;
            }
            case "resetpassword": {
                JsonObject session = session(token);
                JsonObject user = user(customerId, str(session, "user"));
                if (!str(user, "password").equals(str(in, "oldPassword"))) {
                    throw new Answer(400, "The current password is wrong");
                }
                setPassword(user, str(in, "newPassword"));
                return ok();
            }
            case "forgetpassword": {
                String key = customerId + "/" + str(in, "username");
                if (str(in, "verifyCode").isEmpty() || !str(in, "verifyCode").equals(smsSent.get(key))) {
                    throw new Answer(403, "Wrong verification code");
                }
                setPassword(user(customerId, str(in, "username")), str(in, "newPassword"));
                smsSent.remove(key);
                return ok();
            }
            case "connection": {
                // the tunnel parameters of the session; the session token doubles as the heartbeat credential
                session(token);
                JsonObject conn = data.getAsJsonObject("connection").deepCopy();
                conn.addProperty("filterUrl", base + "/c/" + customerId + "/filter");
                conn.addProperty("authToken", token);
                return conn;
            }
            case "filter":
                session(token);
                return data.get("filter");
            case "disconnect": {
                JsonObject session = session(token);
                int failures = data.has("disconnectFailures") ? data.get("disconnectFailures").getAsInt() : 0;
                if (failures > 0) {
                    data.addProperty("disconnectFailures", failures - 1);
                    throw new Answer(500, "Disconnect failed");
                }
                session.addProperty("disconnected", str(in, "reason"));
                return ok();
            }
            case "heartbeat": {
                // what the orchestrator wants of the tunnel: a test or an operator sets "action" on the session
                JsonObject session = session(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("action", session.has("action") ? session.remove("action").getAsString() : "none");
                answer.addProperty("message", session.has("message") ? session.remove("message").getAsString() : "");
                return answer;
            }
            case "otp/reset": {
                JsonObject wait = pending.remove(str(in, "otpMiddleToken"));
                if (wait == null) {
                    throw new Answer(400, "The verification has expired, please log in again");
                }
                String key = newOtpKey();
                user(customerId, str(wait, "user")).addProperty("otpKey", key);
                String middleToken = randomHex(12);
                pending.put(middleToken, wait);
                JsonObject answer = new JsonObject();
                answer.addProperty("otpMiddleToken", middleToken);
                answer.addProperty("user", str(wait, "user"));
                answer.addProperty("otpKey", key);
                return answer;
            }
            case "signout":
                sessions.remove(String.valueOf(token));
                return ok();
            case "sso/start": {
                String url = base + "/c/" + customerId + "/sso/authorize?state=" + q.get("state") + "&code_challenge="
                        + q.get("code_challenge") + "&redirect_uri=" + q.get("redirect_uri");
                JsonObject answer = new JsonObject();
                answer.addProperty("url", url);
                return answer;
            }
            case "sso/authorize": {
                // the identity provider's page: it signs the customer's SSO user in and redirects back with a code
                String code = randomHex(16);
                JsonObject grant = new JsonObject();
                grant.addProperty("user", str(customer, "ssoUser"));
                grant.addProperty("challenge", q.get("code_challenge"));
                pending.put(code, grant);
                ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state"));
                throw new Answer(302, "");
            }
            case "sso/token": {
                JsonObject grant = pending.remove(str(in, "code"));
                if (grant == null) {
                    throw new Answer(403, "Unknown authorization code");
                }
                if (!sha256(str(in, "code_verifier")).equals(str(grant, "challenge"))) {
                    throw new Answer(400, "The code verifier does not match the code challenge");
                }
                return login(customerId, str(grant, "user"), str(in, "deviceId"));
            }
            case "ding/login": {
                JsonObject dingUsers = customer.getAsJsonObject("dingUsers");
                String appId = str(in, "appId");
                if (dingUsers == null || !dingUsers.has(appId) || str(in, "authCode").length() != 32) {
                    throw new Answer(403, "DingTalk authorization refused");
                }
                return login(customerId, dingUsers.get(appId).getAsString(), str(in, "deviceId"));
            }
            default:
                throw new Answer(404, "Not found");
        }
    }

    // ------------------------------------------------------------------------------------------ login

    JsonObject customer(String customerId) {
        JsonObject customer = data.getAsJsonObject("customers").getAsJsonObject(customerId);
        if (customer == null) {
            throw new Answer(404, "Unknown customer ID " + customerId);
        }
        return customer;
    }

    public JsonObject user(String customerId, String username) {
        return data.getAsJsonObject("users").getAsJsonObject(customerId + "/" + username);
    }

    JsonElement authenticate(String customerId, JsonObject in, String token) {
        if (compare(str(in, "clientVersion"), str(data, "minVersion")) < 0) {
            throw new Answer(426, "This client version is too old, please upgrade");
        }
        String username = str(in, "username");
        JsonObject user = user(customerId, username);
        String code = str(in, "verifyCode");
        if (!code.isEmpty() && in.has("otp") && in.get("otp").getAsBoolean()) {
            // authenticator code for a login whose first step (password, SSO or DingTalk) passed
            JsonObject wait = pending.get(str(in, "otpMiddleToken"));
            if (wait == null) {
                throw new Answer(403, "The verification has expired, please log in again");
            }
            String otpName = str(wait, "user");
            JsonObject otpUser = user(customerId, otpName);
            long now = System.currentTimeMillis();
            if (!code.equals(totp(str(otpUser, "otpKey"), now)) && !code.equals(totp(str(otpUser, "otpKey"), now - 30000))) {
                throw new Answer(403, "Wrong verification code");
            }
            pending.remove(str(in, "otpMiddleToken"));
            return login(customerId, otpName, str(in, "deviceId"));
        }
        // a third-party (SSO, DingTalk) account logs in again with a live session token it was issued
        JsonObject live = token == null ? null : sessions.get(token);
        if (live != null && !live.has("invalidReasonCode") && str(live, "customer").equals(customerId)
                && (username.isEmpty() || username.equals(str(live, "user"))) && str(user(customerId, str(live, "user")), "password").isEmpty()) {
            sessions.remove(token);
            return login(customerId, str(live, "user"), str(in, "deviceId"));
        }
        if (user == null || !str(user, "password").equals(str(in, "password")) || str(user, "password").isEmpty()) {
            throw new Answer(403, "Wrong username or password (1108)");
        }
        String deviceId = str(in, "deviceId");
        if (!code.isEmpty()) {
            if (!code.equals(smsSent.get(customerId + "/" + username))) {
                throw new Answer(403, "Wrong SMS code");
            }
            smsSent.remove(customerId + "/" + username);
            return login(customerId, username, deviceId);
        }
        JsonArray factors = user.getAsJsonArray("secondFactor");
        if (factors != null) {
            JsonObject wait = new JsonObject();
            wait.addProperty("user", username);
            JsonObject answer = new JsonObject();
            answer.add("selectable2FaMethodList", factors);
            answer.addProperty("accountName", username);
            if (contains(factors, "sms")) {
                String middleToken = randomHex(12);
                pending.put(middleToken, wait);
                answer.addProperty("phoneNumber", str(user, "phone"));
                answer.addProperty("middleToken", middleToken);
            }
            if (contains(factors, "authenticator")) {
                String otpMiddleToken = randomHex(12);
                pending.put(otpMiddleToken, wait);
                answer.addProperty("otpMiddleToken", otpMiddleToken);
                if (str(user, "otpKey").isEmpty()) {
                    user.addProperty("otpKey", newOtpKey());
                    answer.addProperty("otpKey", str(user, "otpKey"));
                }
            }
            return answer;
        }
        return login(customerId, username, deviceId);
    }

    JsonObject bindDevice(String customerId, JsonObject in) {
        JsonObject bind = pending.remove(str(in, "bindToken"));
        if (bind == null || !str(bind, "user").equals(str(in, "username"))) {
            throw new Answer(400, "Invalid binding token");
        }
        JsonObject user = user(customerId, str(in, "username"));
        if (!user.has("pendingDevices")) {
            user.add("pendingDevices", new JsonArray());
        }
        user.getAsJsonArray("pendingDevices").add(str(in, "deviceId"));
        return ok();
    }

    /** A new session for the user. */
    JsonObject login(String customerId, String username, String deviceId) {
        JsonObject user = user(customerId, username);
        if (user == null) {
            throw new Answer(403, "No such account (1112)");
        }
        if (user.has("bindDevice") && !contains(user.getAsJsonArray("devices"), deviceId)) {
            if (contains(user.getAsJsonArray("pendingDevices"), deviceId)) {
                throw new Answer(403, "The binding application for this device is pending (1127)");
            }
            JsonObject answer = new JsonObject();
            if (!user.has("selfApply") || user.get("selfApply").getAsBoolean()) {
                String bindToken = randomHex(12);
                JsonObject bind = new JsonObject();
                bind.addProperty("user", username);
                pending.put(bindToken, bind);
                answer.addProperty("bindToken", bindToken);
            }
            answer.addProperty("code", 401);
            answer.addProperty("message", "device binding required");
            answer.addProperty("title", username);
            answer.add("recoverCode", user.get("recoverCode"));
            throw new Answer(401, answer.toString());
        }
        String token = randomHex(16);
        JsonObject session = new JsonObject();
        session.addProperty("customer", customerId);
        session.addProperty("user", username);
        session.addProperty("deviceId", deviceId);
        sessions.put(token, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("X-LW-AUTH-HEADER", token);
        answer.addProperty("accountName", username);
        answer.addProperty("allowChangePass", !str(user, "password").isEmpty());
        if (user.has("needResetPassword")) {
            answer.addProperty("needResetPassword", true);
            answer.addProperty("needResetPasswordReasonEn", "Your password was set by an administrator; choose your own");
            answer.addProperty("needResetPasswordReasonCn", "您的密码由管理员设置，请设置新密码");
        }
        return answer;
    }

    /** The session of a token; 401 with the reason it ended (0 = unknown token). */
    JsonObject session(String token) {
        JsonObject session = token == null ? null : sessions.get(token);
        if (session == null || session.has("invalidReasonCode")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 401);
            answer.addProperty("invalidReasonCode", session == null ? 0 : session.get("invalidReasonCode").getAsInt());
            throw new Answer(401, answer.toString());
        }
        return session;
    }

    /** Applies the password rules it serves; a new password must differ from the current one. */
    void setPassword(JsonObject user, String newPassword) {
        for (JsonElement rule : data.getAsJsonArray("passwordRules")) {
            if (!Pattern.matches(str(rule.getAsJsonObject(), "pwdRegularStr"), newPassword)) {
                throw new Answer(400, str(rule.getAsJsonObject(), "clientName"));
            }
        }
        if (newPassword.equals(str(user, "password"))) {
            throw new Answer(400, "The new password must differ from the current one");
        }
        user.addProperty("password", newPassword);
        user.remove("needResetPassword");
    }

    // ------------------------------------------------------------------------------------------ helpers

    static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("result", "ok");
        return ok;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static boolean contains(JsonArray array, String value) {
        if (array != null) {
            for (JsonElement e : array) {
                if (e.getAsString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length && pa[i].matches("\\d+") ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && pb[i].matches("\\d+") ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    String newOtpKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(BASE32.charAt(random.nextInt(32)));
        }
        return key.toString();
    }

    /** The 6-digit TOTP code (RFC 6238: HMAC-SHA1, 30 s steps) of a base32 key at a time. */
    public static String totp(String base32Key, long timeMillis) {
        byte[] key = new byte[base32Key.length() * 5 / 8];
        long buffer = 0;
        int bits = 0, n = 0;
        for (char c : base32Key.toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", value % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
