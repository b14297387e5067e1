/*
 * Stand-in for the publisher's servers the SDK talks to: the account and billing server
 * (primary-api.example, staging-api.example, fallback-api.example), the tracker
 * (tracker-host.example: /ads/v1/lpm, /ads/v1/log) and checkip.amazonaws.com.
 * An in-memory replacement for local runs and tests: one HTTPS server on 127.0.0.1 serves every
 * host (the paths do not collide), keeps real state (accounts, sessions, one-time codes,
 * purchases, event log) and computes each answer from what it is sent.
 *
 * Settings of the JVM that runs the SDK against it:
 *   -Daccountserver.keystore=<JKS file>  key and self-signed certificate for the host names above
 *   -Daccountserver.password=<password>  of that keystore (default "changeit")
 *   -Djavax.net.ssl.trustStore=<same JKS file> so the SDK's https calls trust that certificate
 *   -Djdk.net.hosts.file=<file> mapping the host names above to 127.0.0.1
 * There is no SMS gateway: each one-time code issued is printed on System.out and read back by
 * lastOtp().
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static class Account {
        String id, username, password, mobile, email, facebookId, googleId, guestDevice, lockMessage, lastOtp;
        boolean mobileConfirmed, locked;
        int type; // 0 full account, 1 guest
        byte[] avatar;
    }

    private static class Session {
        String token, refresh, userId, deviceId;
        LocalDateTime expires;
    }

    private static class Purchase {
        long id;
        String userId, orderId, productId, partnerInfo, time;
        int amount;
        boolean reported;
    }

    private record Product(String id, String price, int gameCurrency) {}

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> apiKeys = new HashSet<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> deviceSessions = new HashMap<>(); // device_id -> access_token
    private final Map<String, String> otps = new HashMap<>(); // purpose:user_id -> code
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private long nextUserId = 100000001L;
    private long nextPurchaseId = 1000001L;

    private AccountServer(HttpsServer server) {
        this.server = server;
        for (Product p : new Product[] {new Product("pack_20000", "20000", 200),
                new Product("pack_50000", "50000", 550), new Product("pack_100000", "100000", 1200)}) {
            products.put(p.id(), p);
        }
    }

    public static AccountServer start(int port) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("accountserver.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("accountserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AccountServer accountServer = new AccountServer(https);
        https.createContext("/", accountServer::handle);
        https.start();
        return accountServer;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addApiKey(String apiKey) {
        apiKeys.add(apiKey);
    }

    /** Adds a full account with a confirmed mobile (mobile and email may be null); returns its user_id. */
    public synchronized String addAccount(String username, String password, String mobile, String email) {
        if (byName(username) != null) throw new IllegalArgumentException("username taken: " + username);
        Account a = newAccount(username, 0);
        a.password = password;
        a.mobile = mobile;
        a.mobileConfirmed = true;
        a.email = email;
        return a.id;
    }

    public synchronized void lock(String username, String message) {
        Account a = byName(username);
        if (a == null) throw new IllegalArgumentException("no account " + username);
        a.locked = true;
        a.lockMessage = message;
    }

    /** The last one-time code issued to the account with this username or mobile, or null. */
    public synchronized String lastOtp(String usernameOrMobile) {
        Account a = byLogin(usernameOrMobile);
        return a == null ? null : a.lastOtp;
    }

    /** The image bytes last uploaded by this account (upload_image.aspx), or null. */
    public synchronized byte[] avatar(String username) {
        Account a = byName(username);
        return a == null ? null : a.avatar;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/") && host != null && host.startsWith("checkip.amazonaws.com")) {
                send(ex, "text/plain; charset=utf-8", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
                return;
            }
            String reply;
            try {
                synchronized (this) {
                    reply = route(ex, path, body).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = "{\"status\":false,\"error_code\":-1,\"message\":\"Server error\"}";
            }
            send(ex, "application/json; charset=utf-8", reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange ex, String path, byte[] body) throws JSONException {
        if (path.equals("/")) return reply(true, 0, "OK");
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/ads/v1/log")) return eventLog(ex.getRequestHeaders().getFirst("apiKey"), text);
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(text));
        if (!apiKeys.contains(p.get("api_key"))) return err(-1, "Invalid api_key").put("code", -1);
        String device = p.getOrDefault("device_id", "").trim();
        switch (path) {
            case "/appconfig/default.aspx": return config();
            case "/accountapiv4/server/check_device": return checkDevice(device);
            case "/accountapiv4/server/login": return login(p.getOrDefault("username", "").trim(), p.get("password"), device);
            case "/accountapiv4/server/fast_login.aspx": return guestLogin(device);
            case "/accountapiv4/server/oauth_facebook.aspx": return socialLogin(true, p.get("facebookId"), p.get("email"), device);
            case "/accountapiv4/server/create_info_google": return socialLogin(false, p.get("googleId"), p.get("googleEmail"), device);
            case "/accountapiv4/server/register": return register(p.getOrDefault("username", "").trim(), p.get("password"), device);
            case "/accountapiv4/server/update_profile.aspx": return bindGuest(p, device);
            case "/accountapiv4/server/register_mobile.aspx": return registerMobile(p.getOrDefault("mobile", "").trim(), p.get("password"));
            case "/accountapiv4/server/register_mobile_active.aspx": return activateMobile(p, device);
            case "/accountapiv4/server/get_user_info_by_name.aspx": return userInfoByName(p.getOrDefault("username", "").trim());
            case "/accountapiv4/server/forgot_by_mobile.aspx": return forgotByMobile(p);
            case "/accountapiv4/server/logout": return logout(p.get("user_id"), device);
            case "/accountapiv4/server/upload_image.aspx": return uploadImage(p.get("access_token"), p.get("ibase64"));
            case "/billingapi/server/get_inapp_product.aspx": return inAppProducts(p.get("access_token"));
            case "/billingapiv4/server/from_inapp.aspx": return logInApp(p);
            case "/ads/v1/lpm": return ex.getRequestMethod().equals("GET")
                    ? unreportedPurchases(p.get("access_token")) : savePurchases(p.get("access_token"), p.get("lastTransactionId"));
            default: return err(-1, "Unknown path " + path);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- replies

    private static JSONObject reply(boolean status, int errorCode, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error_code", errorCode).put("message", message);
    }

    private static JSONObject err(int errorCode, String message) throws JSONException {
        return reply(false, errorCode, message);
    }

    private static JSONObject tracker(int code, String message, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", data);
    }

    private static JSONObject locked(Account a) throws JSONException {
        return err(-48, a.lockMessage != null ? a.lockMessage : "This account is locked");
    }

    /** Success reply carrying a new session for this account on this device. */
    private JSONObject loginReply(Account a, String device, int firstLogin) throws JSONException {
        Session s = new Session();
        s.token = hex();
        s.refresh = hex();
        s.userId = a.id;
        s.deviceId = device;
        s.expires = LocalDateTime.now().plusDays(30);
        sessions.put(s.token, s);
        if (!device.isEmpty()) deviceSessions.put(device, s.token);
        return sessionReply(a, s, firstLogin);
    }

    private static JSONObject sessionReply(Account a, Session s, int firstLogin) throws JSONException {
        JSONObject data = new JSONObject()
                .put("access_token", s.token)
                .put("refresh_token", s.refresh)
                .put("expire_date", TIME.format(s.expires))
                .put("user_id", a.id)
                .put("username", a.username)
                .put("account_type", a.type)
                .put("email", a.email != null ? a.email : "");
        return reply(true, 0, "Login success").put("first_login", firstLogin).put("data", data);
    }

    // ---- endpoints

    private JSONObject config() throws JSONException {
        JSONObject data = new JSONObject()
                .put("showLog", false)
                .put("serviceId", 1001)
                .put("loginMethods", new JSONArray().put("LOGIN_FAST").put("LOGIN_GG").put("LOGIN_FB"))
                .put("gameCurrency", new JSONObject().put("data", "Gold").put("type", "gold"))
                .put("paymentMethods", new JSONArray().put(new JSONObject().put("method", "GOOGLE_PLAY").put("notice", "")));
        return reply(true, 0, "OK").put("data", data);
    }

    private JSONObject checkDevice(String device) throws JSONException {
        Session s = sessions.get(deviceSessions.get(device));
        if (s == null || s.expires.isBefore(LocalDateTime.now())) return err(-1, "No session on this device");
        Account a = accounts.get(s.userId);
        if (a.locked) return locked(a);
        s.expires = LocalDateTime.now().plusDays(30);
        return sessionReply(a, s, 0);
    }

    private JSONObject login(String username, String password, String device) throws JSONException {
        Account a = byLogin(username);
        if (a == null) return err(-51, "Account does not exist");
        if (a.password == null || !a.password.equals(password)) return err(-53, "Wrong password");
        if (a.locked) return locked(a);
        if (a.mobile != null && !a.mobileConfirmed) return err(-49, "Mobile number not confirmed yet");
        return loginReply(a, device, 0);
    }

    private JSONObject guestLogin(String device) throws JSONException {
        if (device.isEmpty()) return err(-1, "Missing device_id");
        for (Account a : accounts.values()) {
            if (a.type == 1 && device.equals(a.guestDevice)) return a.locked ? locked(a) : loginReply(a, device, 0);
        }
        String name;
        do {
            name = "guest" + String.format("%08d", random.nextInt(100_000_000));
        } while (byName(name) != null);
        Account a = newAccount(name, 1);
        a.guestDevice = device;
        return loginReply(a, device, 1);
    }

    private JSONObject socialLogin(boolean facebook, String socialId, String email, String device) throws JSONException {
        if (socialId == null || socialId.isEmpty()) return err(-1, "Missing " + (facebook ? "facebookId" : "googleId"));
        for (Account a : accounts.values()) {
            if (socialId.equals(facebook ? a.facebookId : a.googleId)) return a.locked ? locked(a) : loginReply(a, device, 0);
        }
        String base = (facebook ? "fb" : "gg") + socialId, name = base;
        for (int i = 2; byName(name) != null; i++) name = base + i;
        Account a = newAccount(name, 0);
        if (facebook) a.facebookId = socialId; else a.googleId = socialId;
        a.email = email;
        return loginReply(a, device, 1);
    }

    private JSONObject register(String username, String password, String device) throws JSONException {
        if (username.isEmpty() || password == null || password.isEmpty()) return err(-1, "Missing username or password");
        if (byName(username) != null) return taken(username);
        Account a = newAccount(username, 0);
        a.password = password;
        return loginReply(a, device, 1);
    }

    private JSONObject taken(String username) throws JSONException {
        String base = username.length() > 26 ? username.substring(0, 26) : username;
        Set<String> names = new LinkedHashSet<>();
        while (names.size() < 3) {
            String name = base + (10 + random.nextInt(9990));
            if (byName(name) == null) names.add(name);
        }
        JSONArray data = new JSONArray();
        for (String name : names) data.put(new JSONObject().put("UserName", name));
        return err(-30, "Username already exists").put("data", data);
    }

    private JSONObject bindGuest(Map<String, String> p, String device) throws JSONException {
        Account a = accounts.get(p.get("user_id"));
        if (a == null || a.type != 1 || !device.equals(a.guestDevice)) return err(-1, "Invalid guest account");
        String username = p.getOrDefault("username", "").trim(), password = p.get("password");
        if (username.isEmpty() || password == null || password.isEmpty()) return err(-1, "Missing username or password");
        if (byName(username) != null) return taken(username);
        a.username = username;
        a.password = password;
        if (p.get("email") != null) a.email = p.get("email");
        a.type = 0;
        a.guestDevice = null;
        revoke(a.id, null);
        return loginReply(a, device, 0);
    }

    private JSONObject registerMobile(String mobile, String password) throws JSONException {
        if (mobile.isEmpty() || password == null || password.isEmpty()) return err(-1, "Missing mobile or password");
        Account a = byLogin(mobile);
        if (a != null && (a.mobileConfirmed || !mobile.equals(a.mobile))) return err(-700, "This mobile number is already registered");
        if (a != null && !a.password.equals(password)) return err(-53, "Wrong password");
        if (a == null) {
            a = newAccount(mobile, 0);
            a.mobile = mobile;
            a.password = password;
        }
        issueOtp("activate", a);
        return reply(true, 0, "A confirmation code has been sent to " + mobile);
    }

    private JSONObject activateMobile(Map<String, String> p, String device) throws JSONException {
        Account a = byLogin(p.getOrDefault("mobile", "").trim());
        if (a == null || a.mobile == null) return err(-51, "Account does not exist");
        if (a.mobileConfirmed) return err(-700, "This mobile number is already confirmed");
        if (!a.password.equals(p.get("password"))) return err(-53, "Wrong password");
        if (!checkOtp("activate", a, p.get("otp"))) return err(-60, "Wrong confirmation code");
        otps.remove("activate:" + a.id);
        a.mobileConfirmed = true;
        return loginReply(a, device, 1);
    }

    private JSONObject userInfoByName(String username) throws JSONException {
        Account a = byLogin(username);
        if (a == null) return err(-51, "Account does not exist");
        JSONObject data = new JSONObject()
                .put("username", a.username)
                .put("mobile", a.mobile != null ? a.mobile.substring(0, Math.max(0, a.mobile.length() - 4)) + "****" : "")
                .put("email", maskEmail(a.email));
        return reply(true, 0, "OK").put("data", data);
    }

    private static String maskEmail(String email) {
        if (email == null || email.isEmpty()) return "";
        int at = email.indexOf('@');
        return at <= 0 ? "***" : email.charAt(0) + "***" + email.substring(at);
    }

    /** Step 1 checks the hidden last 4 digits of the mobile and sends a code, step 2 checks the code, step 3 also sets the password. */
    private JSONObject forgotByMobile(Map<String, String> p) throws JSONException {
        Account a = byLogin(p.getOrDefault("username", "").trim());
        if (a == null) return err(-51, "Account does not exist");
        if (a.mobile == null || !a.mobileConfirmed) return err(-1, "This account has no confirmed mobile number");
        String hidden = p.getOrDefault("hidemobile", "").trim();
        if (hidden.length() != 4 || !a.mobile.endsWith(hidden)) return err(-62, "The digits do not match the account's mobile number");
        String step = p.getOrDefault("step", "");
        if (step.equals("1")) {
            issueOtp("forgot", a);
            return reply(true, 0, "A confirmation code has been sent to your mobile number");
        }
        if (!step.equals("2") && !step.equals("3")) return err(-1, "Invalid step");
        if (!checkOtp("forgot", a, p.get("otp"))) return err(-60, "Wrong confirmation code");
        if (step.equals("2")) return reply(true, 0, "Code confirmed");
        String newPassword = p.getOrDefault("new_password", "");
        if (newPassword.isEmpty()) return err(-1, "Missing new password");
        a.password = newPassword;
        otps.remove("forgot:" + a.id);
        revoke(a.id, null);
        return reply(true, 0, "Password changed");
    }

    private JSONObject logout(String userId, String device) throws JSONException {
        if (userId == null || !accounts.containsKey(userId)) {
            return err(-51, "Account does not exist").put("_code", "0");
        }
        revoke(userId, device);
        return reply(true, 0, "Logged out").put("_code", "1");
    }

    private JSONObject uploadImage(String token, String base64) throws JSONException {
        Account a = tokenUser(token);
        if (a == null) return err(-2, "Session expired, please log in again");
        try {
            a.avatar = Base64.getDecoder().decode(base64 == null ? "" : base64.trim());
        } catch (IllegalArgumentException e) {
            return err(-1, "Invalid image");
        }
        return reply(true, 0, "Upload success");
    }

    private JSONObject inAppProducts(String token) throws JSONException {
        if (tokenUser(token) == null) return err(-2, "Session expired, please log in again");
        JSONArray data = new JSONArray();
        for (Product p : products.values()) {
            data.put(new JSONObject().put("productid", p.id()).put("price", p.price()).put("gameCurrency", p.gameCurrency()));
        }
        return reply(true, 0, "OK").put("data", data);
    }

    private JSONObject logInApp(Map<String, String> p) throws JSONException {
        Account a = tokenUser(p.get("access_token"));
        if (a == null) return err(-2, "Session expired, please log in again");
        String orderId = p.getOrDefault("transaction_id", "");
        if (orderId.isEmpty()) return err(-1, "Missing transaction_id");
        for (Purchase x : purchases) {
            if (x.orderId.equals(orderId)) return x.userId.equals(a.id) ? purchaseReply(x) : err(-1, "Duplicate transaction");
        }
        String[] verification = p.getOrDefault("verification_info", "").split("\\|");
        Product product = verification.length < 2 ? null : products.get(verification[1]);
        if (product == null) return err(-1, "Unknown product");
        if (!product.price().equals(p.get("amount"))) return err(-1, "Amount does not match the product");
        Purchase x = new Purchase();
        x.id = nextPurchaseId++;
        x.userId = a.id;
        x.orderId = orderId;
        x.productId = product.id();
        x.partnerInfo = p.get("partner_info");
        x.amount = Integer.parseInt(product.price());
        x.time = TIME.format(LocalDateTime.now());
        purchases.add(x);
        return purchaseReply(x);
    }

    private static JSONObject purchaseReply(Purchase x) throws JSONException {
        JSONObject data = new JSONObject().put("amount", x.amount).put("time", x.time)
                .put("type", "google_play").put("transaction_id", x.id).put("currency", "VND");
        return reply(true, 0, "Purchase recorded").put("data", data);
    }

    private JSONObject unreportedPurchases(String token) throws JSONException {
        Account a = tokenUser(token);
        if (a == null) return tracker(-2, "Invalid access token", new JSONArray());
        JSONArray data = new JSONArray();
        for (Purchase x : purchases) {
            if (!x.userId.equals(a.id) || x.reported) continue;
            data.put(new JSONObject().put("transactionId", String.valueOf(x.id)).put("purchaseAmount", String.valueOf(x.amount))
                    .put("paymentType", "google_play").put("currency", "VND").put("eventName", "purchase"));
        }
        return tracker(0, "OK", data);
    }

    private JSONObject savePurchases(String token, String lastTransactionId) throws JSONException {
        Account a = tokenUser(token);
        if (a == null) return tracker(-2, "Invalid access token", "");
        long last;
        try {
            last = Long.parseLong(lastTransactionId == null ? "" : lastTransactionId.trim());
        } catch (NumberFormatException e) {
            return tracker(-1, "Invalid lastTransactionId", "");
        }
        for (Purchase x : purchases) {
            if (x.userId.equals(a.id) && x.id <= last) x.reported = true;
        }
        return tracker(0, "OK", "");
    }

    private JSONObject eventLog(String apiKey, String body) throws JSONException {
        if (!apiKeys.contains(apiKey)) return tracker(-1, "Invalid apiKey", "");
        try {
            events.add(new JSONObject(body));
        } catch (JSONException e) {
            return tracker(-1, "Invalid JSON body", "");
        }
        return tracker(0, "OK", "");
    }

    // ---- state helpers

    private Account newAccount(String username, int type) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.username = username;
        a.type = type;
        accounts.put(a.id, a);
        return a;
    }

    private Account byName(String username) {
        for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(username)) return a;
        return null;
    }

    private Account byLogin(String usernameOrMobile) {
        Account a = byName(usernameOrMobile);
        if (a != null) return a;
        for (Account m : accounts.values()) if (usernameOrMobile.equals(m.mobile)) return m;
        return null;
    }

    private Account tokenUser(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires.isBefore(LocalDateTime.now())) return null;
        return accounts.get(s.userId);
    }

    /** Ends the user's sessions on one device, or on every device when device is null. */
    private void revoke(String userId, String device) {
        sessions.values().removeIf(s -> s.userId.equals(userId) && (device == null || device.equals(s.deviceId)));
        deviceSessions.values().removeIf(token -> !sessions.containsKey(token));
    }

    private void issueOtp(String purpose, Account a) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(purpose + ":" + a.id, code);
        a.lastOtp = code;
        System.out.println("AccountServer: " + purpose + " code for " + a.username + " is " + code);
    }

    private boolean checkOtp(String purpose, Account a, String otp) {
        return otp != null && otp.equals(otps.get(purpose + ":" + a.id));
    }

    private String hex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
