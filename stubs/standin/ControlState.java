// Part of the stand-in control server: its state (accounts, tokens, wallets, rewards, recorded
// events) and its answer to each request code, computed from the request, that state and the data
// in stubs/data/standin.json.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlState {
    /** One account on the server, made only through the app's registration. */
    public static class Account {
        public final String mail;
        final String password;
        public String verificationCode;
        public boolean verified;
        String accessToken;
        String refreshToken;
        int planId;
        String paymentType;
        String expiry;
        double coins;
        final Map<String, String> rewards = new HashMap<>(); // type -> "pending" | "completed"
        final Set<String> invited = new HashSet<>();

        Account(String mail, String password) {
            this.mail = mail;
            this.password = password;
        }
    }

    private final JSONObject data;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byAccessToken = new HashMap<>();
    private final Map<String, Account> byRefreshToken = new HashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    private final Set<Integer> refused = new HashSet<>();
    private final AtomicInteger nextAddress = new AtomicInteger(2);
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> httpPaths = new ArrayList<>();
    private int port;
    private String lastMail = "";

    public ControlState() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(Keys.dataDir(), "standin.json").toPath()), "UTF-8"));
        JSONArray c = data.getJSONArray("clients");
        for (int i = 0; i < c.length(); i++) {
            clients.put(c.getJSONObject(i).getString("token"), c.getJSONObject(i).getString("secret"));
        }
    }

    public JSONObject data() {
        return data;
    }

    /** The control server's own port, which op 20 hands out as the VPN server. */
    public void setPort(int port) {
        this.port = port;
    }

    /** Makes the server refuse a request code (as a server in trouble would), or serve it again. */
    public synchronized void setRefused(int op, boolean refuse) {
        if (refuse) refused.add(op); else refused.remove(op);
    }

    synchronized boolean refuses(int op) {
        return refused.contains(op);
    }

    public synchronized Account account(String mail) {
        return accounts.get(mail);
    }

    /** Every request served so far: {"op": code, "request": params}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> httpPaths() {
        return new ArrayList<>(httpPaths);
    }

    synchronized void recordHttp(String path) {
        httpPaths.add(path);
    }

    String secretFor(String token) {
        return clients.get(token);
    }

    /** Code 3's tunnel config: one private address for each tunnel, the rest from the data. */
    JSONObject tunnelConfig(JSONObject settings) throws Exception {
        JSONObject config = new JSONObject(data.getJSONObject("tunnel").toString());
        config.put("address", "10.8.0." + nextAddress.getAndIncrement());
        return config;
    }

    synchronized JSONObject handle(byte op, String token, JSONObject request) throws Exception {
        requests.add(new JSONObject().put("op", op).put("request", request));
        if (refused.contains((int) op)) return error(503, "unavailable", "Service unavailable");
        Account user = byAccessToken.get(request.optString("accessToken", ""));
        switch (op) {
            case 19: return sessionInit();
            case 20: return vpnServer(request, user);
            case 21: return ok().put("payload", data.getJSONArray("servers"));
            case 22: return login(request);
            case 23: return refresh(request);
            case 24: return check(request);
            case 25: return register(request);
            case 26: return validatePurchase(request, user);
            case 29: return exchange(request, user);
            case 30: return rewards(user);
            case 31: return user == null ? error(401, "not_logged_in", "Log in first") : ok().put("balance", balance(user));
            case 32: return rewardAction(user, "newsletter");
            case 33: return invite(request, user);
            case 34: return rewardAction(user, "betatester");
            case 36: return request.optString("feedback").isEmpty() ? error(400, "invalid_request", "No feedback") : ok();
            case 37: return contact(request);
            case 40: return verificationMail(request, user);
            case 41: return verify(request, user);
            case 42: return ok();
            default: return error(400, "unknown_request", "Unknown request " + op);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 200);
    }

    private static JSONObject error(int status, String code, String message) throws Exception {
        return new JSONObject().put("status", status).put("error", code).put("message", message);
    }

    private JSONObject sessionInit() throws Exception {
        String pkg = data.getString("package");
        JSONObject release = data.getJSONObject("update");
        JSONObject apk = new JSONObject(release.toString()).put("url", "https://api.acmenet.example/update/" + pkg + "-" + release.getInt("version_code") + ".apk");
        JSONObject store = new JSONObject(release.toString()).put("url", "market://details?id=" + pkg);
        return ok().put("entrypoints", data.getJSONObject("entrypoints"))
                .put("serverList", data.getJSONArray("servers"))
                .put("update", new JSONObject().put("release_apk_" + pkg, apk).put("google_play_" + pkg, store))
                .put("payments", data.getJSONObject("payments"))
                .put("notifications", data.getJSONObject("notifications"))
                .put("common", data.getJSONObject("common"));
    }

    private JSONObject vpnServer(JSONObject request, Account user) throws Exception {
        if (request.has("accessToken") && user == null && !request.optString("accessToken").isEmpty()) {
            return error(401, "invalid_token", "Session expired");
        }
        JSONObject server = findServer(request.optString("guid"));
        if (server == null) return error(404, "unknown_server", "No such server");
        int policy = server.optInt("accessPolicy", 0);
        if (policy > 0 && (user == null || user.planId < policy)) {
            return error(403, "plan_required", "Your plan does not include this server");
        }
        JSONObject reply = ok().put("server", new JSONObject().put("addr", "localhost").put("ip", "127.0.0.1").put("port", port));
        if (request.optBoolean("gen")) reply.put("ikev2", ikev2KeyPair());
        return reply;
    }

    private JSONObject findServer(String guid) throws Exception {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).optString("host").equals(guid)) return servers.getJSONObject(i);
        }
        return null;
    }

    /** A fresh key pair with a self-signed certificate, as PEM. */
    private JSONObject ikev2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String cert = pem("CERTIFICATE", SelfSigned.certificate(pair, "CN=ikev2 client"));
        String key = pem("PRIVATE KEY", pair.getPrivate().getEncoded());
        return new JSONObject().put("public_key", cert).put("private_key", key);
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private JSONObject login(JSONObject request) throws Exception {
        Account a = accounts.get(request.optString("mail"));
        if (a == null || !a.password.equals(request.optString("password"))) {
            return error(403, "invalid_credentials", "Wrong e-mail or password");
        }
        return subscription(a, true);
    }

    private JSONObject refresh(JSONObject request) throws Exception {
        Account a = byRefreshToken.get(request.optString("refreshToken"));
        if (a == null) return error(403, "invalid_grant", "Please log in again");
        return subscription(a, true);
    }

    private JSONObject check(JSONObject request) throws Exception {
        Account a = byAccessToken.get(request.optString("accessToken"));
        if (a == null) return error(401, "invalid_token", "Session expired");
        return subscription(a, false);
    }

    /** Expires an account's access token, as time would; the refresh token stays good. */
    public synchronized void expireAccessToken(String mail) {
        Account a = accounts.get(mail);
        if (a != null) byAccessToken.remove(a.accessToken);
    }

    private JSONObject register(JSONObject request) throws Exception {
        String mail = request.optString("mail");
        String password = request.optString("password");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
            return error(400, "invalid_request", "Enter a valid e-mail and a password of 6 characters or more");
        }
        if (accounts.containsKey(mail)) return error(409, "mail_taken", "This e-mail is already registered");
        Account a = new Account(mail, password);
        a.verificationCode = newCode();
        mail(a, "verification code " + a.verificationCode);
        a.rewards.put("registration", "pending");
        accounts.put(mail, a);
        return subscription(a, true);
    }

    /** Sends a mail: one line on the output, the user's inbox. */
    private void mail(Account to, String text) {
        lastMail = text;
        System.out.println("(mail to " + to.mail + ": " + text + ")");
    }

    /** The text of the last mail sent, as the user reads it in the inbox. */
    public synchronized String lastMail() {
        return lastMail;
    }

    private static String newCode() {
        return String.valueOf(100000 + (int) (Math.random() * 900000));
    }

    /** The subscription JSON SubscriptionState reads; new tokens when asked. */
    private JSONObject subscription(Account a, boolean newTokens) throws Exception {
        JSONObject plan = planById(a.planId);
        JSONObject service = new JSONObject().put("planId", a.planId)
                .put("name", plan == null ? "FREE" : plan.getString("name"))
                .put("namespace", plan == null ? "free" : plan.getString("namespace"))
                .put("expiry", a.expiry == null ? JSONObject.NULL : a.expiry)
                .put("paymentType", a.paymentType == null ? JSONObject.NULL : a.paymentType);
        JSONObject reply = ok().put("service", service);
        if (newTokens) {
            byAccessToken.remove(a.accessToken);
            byRefreshToken.remove(a.refreshToken);
            a.accessToken = UUID.randomUUID().toString();
            a.refreshToken = UUID.randomUUID().toString();
            byAccessToken.put(a.accessToken, a);
            byRefreshToken.put(a.refreshToken, a);
            reply.put("oauth2", new JSONObject().put("access_token", a.accessToken).put("refresh_token", a.refreshToken));
        }
        return reply;
    }

    private JSONObject planById(int id) throws Exception {
        JSONArray plans = data.getJSONObject("payments").getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getInt("id") == id) return plans.getJSONObject(i);
        }
        return null;
    }

    private JSONObject planByNamespace(String namespace) throws Exception {
        JSONArray plans = data.getJSONObject("payments").getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("namespace").equals(namespace)) return plans.getJSONObject(i);
        }
        return null;
    }

    /** Extends an account's plan by whole days from today or from its current expiry. */
    private void grant(Account a, int planId, int days, String paymentType) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar until = Calendar.getInstance();
        if (a.expiry != null && a.planId == planId && format.parse(a.expiry).after(until.getTime())) {
            until.setTime(format.parse(a.expiry));
        }
        until.add(Calendar.DAY_OF_MONTH, days);
        a.planId = planId;
        a.expiry = format.format(until.getTime());
        a.paymentType = paymentType;
    }

    private JSONObject validatePurchase(JSONObject request, Account user) throws Exception {
        JSONObject plan = planByNamespace(request.optString("sku"));
        String token = request.optString("token");
        if (user == null) return error(401, "not_logged_in", "Log in first");
        // A token counts once; the store stand-in hands one out only for a paid flow.
        if (plan == null || token.isEmpty() || !usedPurchaseTokens.add(token)) {
            return error(402, "invalid_purchase", "The purchase could not be validated");
        }
        grant(user, plan.getInt("id"), 30 * plan.getInt("months"), "GooglePlay");
        return subscription(user, false);
    }

    private JSONObject exchange(JSONObject request, Account user) throws Exception {
        if (user == null) return error(401, "not_logged_in", "Log in first");
        int percent = request.optInt("amount");
        double coins = user.coins * percent / 100.0;
        int days = (int) Math.floor(coins * data.getJSONObject("payments").getDouble("vcm_to_day_ratio"));
        if (percent < 1 || percent > 100 || days < 1) return error(400, "not_enough_coins", "Not enough coins");
        user.coins -= coins;
        grant(user, data.getInt("exchangePlanId"), days, "VCM");
        return subscription(user, false);
    }

    private JSONObject balance(Account user) throws Exception {
        return new JSONObject().put("unlocked", user == null ? 0 : user.coins);
    }

    private JSONObject rewards(Account user) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray offered = data.getJSONArray("rewards");
        for (int i = 0; i < offered.length(); i++) {
            JSONObject r = new JSONObject(offered.getJSONObject(i).toString());
            String done = user == null ? null : user.rewards.get(r.getString("type"));
            r.put("completed", "completed".equals(done));
            r.put("verificationPending", "pending".equals(done));
            list.put(r);
        }
        return ok().put("list", list).put("refererCode", user == null ? "" : Integer.toHexString(user.mail.hashCode()).toUpperCase())
                .put("balance", balance(user));
    }

    private double rewardOf(String type) throws Exception {
        JSONArray offered = data.getJSONArray("rewards");
        for (int i = 0; i < offered.length(); i++) {
            if (offered.getJSONObject(i).getString("type").equals(type)) return offered.getJSONObject(i).getDouble("reward");
        }
        return 0;
    }

    private void complete(Account a, String type) throws Exception {
        if (!"completed".equals(a.rewards.get(type))) {
            a.rewards.put(type, "completed");
            a.coins += rewardOf(type);
        }
    }

    private JSONObject rewardAction(Account user, String type) throws Exception {
        if (user == null || !user.verified) return error(401, "not_verified", "Register and verify your account first");
        user.rewards.put(type, "pending");
        return ok();
    }

    /** Confirms a pending reward, as the user's click in a mail or the store would. */
    public synchronized void confirmReward(String mail, String type) throws Exception {
        Account a = accounts.get(mail);
        if (a != null && "pending".equals(a.rewards.get(type))) complete(a, type);
    }

    private JSONObject invite(JSONObject request, Account user) throws Exception {
        String friend = request.optString("mail");
        if (user == null || !user.verified) return error(401, "not_verified", "Register and verify your account first");
        if (!friend.contains("@") || friend.equals(user.mail) || !user.invited.add(friend)) {
            return error(400, "invalid_mail", "This friend cannot be invited");
        }
        return ok();
    }

    private JSONObject contact(JSONObject request) throws Exception {
        if (!request.optString("mail").contains("@") || request.optString("message").trim().isEmpty()) {
            return error(400, "invalid_request", "Mail and message are needed");
        }
        return ok();
    }

    private JSONObject verificationMail(JSONObject request, Account user) throws Exception {
        if (user == null) return error(401, "not_logged_in", "Log in first");
        if ("registration".equals(request.optString("type"))) {
            user.verificationCode = newCode();
            mail(user, "verification code " + user.verificationCode);
        }
        return ok();
    }

    private JSONObject verify(JSONObject request, Account user) throws Exception {
        if (user == null) return error(401, "not_logged_in", "Log in first");
        if (user.verificationCode == null || !user.verificationCode.equals(request.optString("code"))) {
            return error(400, "invalid_code", "Wrong verification code");
        }
        user.verified = true;
        user.verificationCode = null;
        complete(user, "registration");
        return ok();
    }
}
