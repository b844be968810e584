// Account calls of the stand-in backend: sign-in (phone, Facebook, SMS), registration, password,
// profile, Facebook link, picture, staff code, yuu ID check, push registration and error hooks.
package stubserver;

import static stubserver.BackendServer.data;
import static stubserver.BackendServer.err;
import static stubserver.State.o;
import static stubserver.State.put;

import org.json.JSONObject;

import java.util.Iterator;

final class Accounts {

    static final String PASSWORD_RULE = "^(?=.*[A-Za-z])(?=.*\\d).{8,}$";
    static final String NAME_RULE = "^[\\u4e00-\\u9fa5A-Za-z ]+$";
    static final String PHONE = "^[2-9]\\d{7}$", EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    static final String PASSWORD_TEXT = "The password needs at least 8 characters with letters and digits.";

    private final State st;

    Accounts(State st) {
        this.st = st;
    }

    void routes(BackendServer s) {
        s.route("POST", "/api/v1/mx1/login.json", this::login);
        s.route("POST", "/api/v1/mx1/flogin.json", this::flogin);
        s.route("POST", "/api/v1/mx1/verify.json", this::verify);
        s.route("POST", "/api/v1/mx1/register.json", this::register);
        s.route("POST", "/api/v1/mx1/password.json", this::password);
        s.route("GET", "/api/v1/mx1/member.json", this::profile);
        s.route("PUT,POST", "/api/v1/mx1/member.json", this::update);
        s.route("GET", "/api/v1/reward/member/me.json", this::profile);
        s.route("GET", "/mx1/yuuidverify.json", this::yuuId);
        s.route("POST", "/api/v1/mx1/connect.json", this::connect);
        s.route("POST,PUT", "/api/v1/store/member/picture.json", this::picture);
        s.route("POST", "/api/v1/mx1/prelogin.json", this::staffCode);
        s.route("POST", "/api/push/register", this::pushRegister);
        s.route("POST", "/api/status", r -> {
            st.statusReports.add(o("deviceId", r.str("deviceId"), "status", r.str("status"), "exception", r.str("exception"),
                    "create", State.now()));
            return data(o("received", st.statusReports.size()));
        });
        s.route("*", "/api/error", r -> {
            long code = r.num("code", 0);
            if (code < 100 || code > 999) throw err(400, "The field \"code\" must be an HTTP status code.");
            throw err((int) code, "This is a test error with code " + code + ".");
        });
    }

    /** 8-digit Hong Kong number from what was typed ("+852 9123 4567" → "91234567"). */
    static String phone(String s) {
        if (s == null) return "";
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() == 11 && digits.startsWith("852") ? digits.substring(3) : digits;
    }

    static String shown(String phone) {
        return phone.length() == 8 ? "+852 " + phone.substring(0, 4) + " " + phone.substring(4) : phone;
    }

    private Object login(BackendServer.Req r) throws Exception {
        if (!r.has("username") || !r.has("password")) {
            throw err(401, "Please sign in with your phone number and password.");
        }
        JSONObject m = st.memberByPhone(phone(r.str("username")));
        String given = r.str("password");
        boolean ok = m != null && (!m.optString("password").isEmpty() && m.optString("password").equals(given)
                || !m.optString("tempPassword").isEmpty() && m.optString("tempPassword").equals(given));
        if (!ok) {
            throw err(401, "The phone number or password is incorrect.");
        }
        if (!m.optBoolean("verified")) {
            throw err(403, "This phone number has not been verified yet. Please enter the code we sent by SMS.");
        }
        st.log(m.optLong("id"), "Signed in with phone number");
        return o("sessionId", st.session(m.optLong("id")), "memberId", m.optLong("id"));
    }

    private Object flogin(BackendServer.Req r) throws Exception {
        String fb = r.need("facebookId");
        if (!r.has("token")) throw err(401, "The Facebook sign-in has no access token.");
        JSONObject m = st.memberByFacebook(fb);
        if (m == null || !m.optBoolean("verified")) throw err(605, "This Facebook account is not linked to a member yet.");
        st.log(m.optLong("id"), "Signed in with Facebook");
        return o("sessionId", st.session(m.optLong("id")), "memberId", m.optLong("id"));
    }

    /** Starts an SMS challenge for the phone: a fresh code, one live session per phone. */
    String challenge(String phone) {
        st.smsSessions.values().removeIf(s -> phone.equals(s.optString("phone")));
        int length = st.seed.optInt("verifyCodeLength", 6);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(st.random.nextInt(10));
        String session = st.token(24);
        st.smsSessions.put(session, o("phone", phone, "code", code.toString(), "expire", State.now() + 10 * 60_000L));
        // The stub never sends an SMS: the message is only kept in lastSms under the phone number,
        // where a test can read the code.
        st.lastSms.put(phone, "Your verification code is " + code + ". It is valid for 10 minutes.");
        return session;
    }

    private Object verify(BackendServer.Req r) throws Exception {
        if (r.has("session") || r.has("sms")) {
            JSONObject s = st.smsSessions.get(r.str("session", ""));
            if (s == null || s.optLong("expire") < State.now()) {
                throw err(400, "This verification has expired. Please ask for a new code.");
            }
            if (!s.optString("code").equals(r.str("sms", "").trim())) throw err(400, "The verification code is incorrect.");
            st.smsSessions.remove(r.str("session"));
            JSONObject m = st.memberByPhone(s.optString("phone"));
            if (m == null) throw err(404, "No registration was found for this phone number.");
            put(m, "verified", true);
            long id = m.optLong("id");
            st.log(id, "Phone number verified");
            return o("sessionId", st.session(id), "memberId", String.valueOf(id));
        }
        String phone = phone(r.need("phone"));
        if (!phone.matches(PHONE)) throw err(400, "Please enter an 8-digit Hong Kong phone number.");
        if (st.memberByPhone(phone) == null) throw err(404, "No registration was found for " + shown(phone) + ".");
        return o("session", challenge(phone), "message", "A verification code has been sent to " + shown(phone) + ".");
    }

    /**
     * Registration, as RegisterActivity submits it (form): phone, password, firstName, lastName,
     * email, bmonth, bday, gender, octopusCardNumber, yuuId, referralCode, marketing, facebookId,
     * token. Creates an unverified member and sends the SMS code: answers data (the member),
     * memberId and session (for verify.json), or 607 with the reason.
     */
    private Object register(BackendServer.Req r) throws Exception {
        String phone = phone(r.str("phone"));
        if (!phone.matches(PHONE)) throw err(607, "Please enter an 8-digit Hong Kong phone number.");
        JSONObject old = st.memberByPhone(phone);
        if (old != null && old.optBoolean("verified")) throw err(607, "The phone number " + shown(phone) + " is already registered.");
        String first = r.str("firstName", "").trim(), last = r.str("lastName", "").trim();
        if (!first.matches(NAME_RULE) || !last.matches(NAME_RULE)) {
            throw err(607, "Please enter your first and last name in Chinese or English letters.");
        }
        String fb = r.str("facebookId", ""), password = r.str("password", ""), email = r.str("email", "").trim();
        if ((fb.isEmpty() || !password.isEmpty()) && !password.matches(PASSWORD_RULE)) throw err(607, PASSWORD_TEXT);
        if (!email.matches(EMAIL + "|") || !fb.isEmpty() && email.isEmpty()) throw err(607, "Please enter a valid e-mail address.");
        JSONObject fbOwner = fb.isEmpty() ? null : st.memberByFacebook(fb);
        if (fbOwner != null && fbOwner != old) throw err(607, "This Facebook account is already linked to another member.");
        String octopus = r.str("octopusCardNumber", "").trim(), yuu = r.str("yuuId", "").trim();
        if (!octopus.matches("(\\d{8,})?")) throw err(607, "The Octopus card number is not valid.");
        if (!yuu.isEmpty()) checkYuu(yuu, old == null ? -1 : old.optLong("id"));
        long month = r.num("bmonth", 0), day = r.num("bday", 0);
        checkBirthday(month, day);
        String gender = r.str("gender", "").toUpperCase();
        if (!gender.matches("[MFO]?")) throw err(607, "Gender must be M, F or O.");
        long id = old != null ? old.optLong("id") : Long.parseLong(st.nextId());
        String referral = r.str("referralCode", "");
        JSONObject m = o("id", id, "phone", phone, "password", password, "facebookId", fb, "fbNickname", first,
                "firstName", first, "lastName", last, "email", email, "gender", gender, "bmonth", month, "bday", day,
                "cardNo1", octopus, "cardNo2", yuu, "lotteryTarget", 0, "lotteryBalance", 0,
                "referralCode", (last.replaceAll("[^A-Za-z]", "") + "MEMBER").substring(0, 4).toUpperCase() + id,
                "referredBy", referral, "verified", false,
                "marketing", (!r.has("marketing") || Boolean.parseBoolean(r.str("marketing"))) && !"true".equals(r.str("noPromotion")));
        if (old == null) st.addMember(m);
        else st.members.put(id, m);
        for (JSONObject inviter : st.members.values()) {
            if (!referral.isEmpty() && referral.equalsIgnoreCase(inviter.optString("referralCode")) && inviter != m) {
                put(inviter, "recruited", inviter.optInt("recruited") + 1);
            }
        }
        st.log(id, "Registered as a member");
        return o("data", st.memberBrief(id), "memberId", String.valueOf(id), "session", challenge(phone),
                "message", "A verification code has been sent to " + shown(phone) + ".");
    }

    private Object password(BackendServer.Req r) throws Exception {
        String action = r.str("action", "");
        if ("reset".equals(action)) {
            String phone = phone(r.need("phone"));
            JSONObject m = st.memberByPhone(phone);
            if (m == null) throw err(404, "No member is registered with the phone number " + shown(phone) + ".");
            String temp = st.token(6) + st.random.nextInt(10) + "a";
            put(m, "tempPassword", temp);
            // As with the verification code, the stub sends no SMS; the temporary password is only
            // stored in lastSms.
            st.lastSms.put(phone, "Your temporary password is " + temp + ". Please change it after you sign in.");
            st.log(m.optLong("id"), "Password reset requested");
            return o("message", "A temporary password has been sent by SMS to " + shown(phone) + ".");
        }
        if ("attach".equals(action)) {
            long id = st.auth(r);
            String password = r.need("password");
            if (!password.matches(PASSWORD_RULE)) throw err(400, PASSWORD_TEXT);
            put(st.member(id), "password", password);
            st.member(id).remove("tempPassword");
            st.log(id, "Password created");
            return o("data", o("WithPassword", "Y"), "message", "Your password has been saved.");
        }
        throw err(400, "The action \"" + action + "\" is not known.");
    }

    private Object profile(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject m = st.member(id);
        if (r.headers.containsKey("appver")) put(m, "appVer", r.headers.get("appver"));
        if (r.headers.containsKey("ostype")) put(m, "osType", r.headers.get("ostype") + " " + r.headers.getOrDefault("osver", ""));
        return data(st.profileJson(id));
    }

    private void checkYuu(String yuu, long self) {
        if (!yuu.matches("\\d{8,20}")) throw err(607, "The yuu ID " + yuu + " is not valid.");
        for (JSONObject m : st.members.values()) {
            if (yuu.equals(m.optString("cardNo2")) && m.optLong("id") != self) {
                throw err(607, "The yuu ID " + yuu + " is already registered to another member.");
            }
        }
    }

    private static void checkBirthday(long month, long day) {
        if (month == 0 && day == 0) return;
        int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (month < 1 || month > 12 || day < 1 || day > days[(int) month - 1]) {
            throw err(607, "The birthday " + day + "/" + month + " is not a valid date.");
        }
    }

    /** Updates only the fields sent; any invalid one rejects the whole update with 607. */
    private Object update(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject m = st.member(id);
        JSONObject next = State.copy(m);
        for (String[] f : new String[][]{{"FamilyName", "lastName"}, {"GivenName", "firstName"}}) {
            if (r.str(f[0]) == null) continue;
            String v = r.str(f[0]).trim();
            if (!v.matches(NAME_RULE)) throw err(607, (f[0].equals("FamilyName") ? "Last" : "First") + " name: please use Chinese or English letters only.");
            put(next, f[1], v);
        }
        if (r.str("PreferredLanguage") != null) {
            String lang = r.str("PreferredLanguage").toUpperCase();
            if (!lang.matches("TC|SC|EN")) throw err(607, "The preferred language must be TC, SC or EN.");
            put(next, "language", lang);
        }
        if (r.str("CardNo1") != null) {
            String oct = r.str("CardNo1").trim();
            if (!oct.isEmpty() && !oct.matches("\\d{8,}")) throw err(607, "The Octopus card number " + oct + " is not valid.");
            for (JSONObject o : st.members.values()) {
                if (!oct.isEmpty() && oct.equals(o.optString("cardNo1")) && o.optLong("id") != id) {
                    throw err(607, "The Octopus card number " + oct + " is already registered to another member.");
                }
            }
            put(next, "cardNo1", oct);
        }
        // The app's three profile forms send the names; among them a missing CardNo2 means "removed".
        String yuu = r.str("cardNo2", r.str("CardNo2", "")).trim();
        if (!yuu.isEmpty()) checkYuu(yuu, id);
        if (!yuu.isEmpty() || r.str("FamilyName") != null || r.str("GivenName") != null) put(next, "cardNo2", yuu);
        if (r.str("countryCode") != null && !"852".equals(r.str("countryCode").trim())) {
            throw err(607, "Only Hong Kong phone numbers (+852) are supported.");
        }
        if (r.has("BirthMonth") || r.has("BirthDay")) {
            long month = r.num("BirthMonth", m.optLong("bmonth")), day = r.num("BirthDay", m.optLong("bday"));
            checkBirthday(month, day);
            put(next, "bmonth", month);
            put(next, "bday", day);
        }
        if (r.has("Marketing")) {
            String v = r.str("Marketing").trim().toLowerCase();
            if (!v.matches("true|false")) throw err(607, "Marketing must be true or false.");
            put(next, "marketing", Boolean.parseBoolean(v));
        }
        if (r.has("Gender")) {
            String g = r.str("Gender").trim().toUpperCase();
            if (!g.matches("[MFO]")) throw err(607, "Gender must be M, F or O.");
            put(next, "gender", g);
        }
        if (r.has("Email")) {
            String e = r.str("Email").trim();
            if (!e.matches(EMAIL)) throw err(607, "The e-mail address is not valid.");
            put(next, "email", e);
        }
        for (Iterator<String> it = next.keys(); it.hasNext(); ) {
            String k = it.next();
            put(m, k, next.opt(k));
        }
        st.log(id, "Profile updated");
        return data(st.profileJson(id));
    }

    private Object yuuId(BackendServer.Req r) throws Exception {
        String yuu = r.str("yuuid", "").trim();
        if (!yuu.matches("\\d{8,20}")) return data(o("Code", 2, "Message", "The yuu ID is not valid."));
        Object existed = JSONObject.NULL;
        for (JSONObject m : st.members.values()) if (yuu.equals(m.optString("cardNo2"))) existed = "Y";
        return data(o("Code", 0, "Message", "OK", "Data", o("Existed", existed)));
    }

    private Object connect(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject m = st.member(id);
        String action = r.str("action", "");
        if ("connect".equals(action)) {
            String fb = r.need("facebookId");
            if (!r.has("token")) throw err(400, "The Facebook link has no access token.");
            JSONObject owner = st.memberByFacebook(fb);
            if (owner != null && owner != m) throw err(400, "This Facebook account is already linked to another member.");
            put(m, "facebookId", fb);
            put(m, "fbNickname", r.str("name", m.optString("firstName")));
            st.log(id, "Facebook account linked");
        } else if ("disconnect".equals(action)) {
            if (m.optString("password").isEmpty()) throw err(400, "Please create a password before you unlink Facebook.");
            put(m, "facebookId", "");
            put(m, "fbNickname", "");
            st.log(id, "Facebook account unlinked");
        } else {
            throw err(400, "The action \"" + action + "\" is not known.");
        }
        return data(st.profileJson(id));
    }

    private Object picture(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        byte[] bytes = r.files.get("data");
        if (bytes == null || bytes.length == 0) throw err(400, "No picture was uploaded (part \"data\").");
        boolean png = bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        if (!png && !jpeg) throw err(400, "The picture must be a PNG or JPEG image.");
        st.avatars.put(id, bytes);
        JSONObject m = st.member(id);
        put(m, "avatarVersion", m.optInt("avatarVersion") + 1);
        st.log(id, "Profile picture changed");
        return data(o("avatarUrl", st.memberBrief(id).optString("avatarUrl"), "size", bytes.length));
    }

    private Object staffCode(BackendServer.Req r) throws Exception {
        String code = r.need("code").toUpperCase();
        JSONObject codes = st.seed.optJSONObject("staffCodes");
        if (codes == null || !codes.has(code)) throw err(404, "The staff code " + code + " is not valid.");
        return data(o("code", code, "name", codes.optString(code)));
    }

    private Object pushRegister(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        String deviceId = r.need("deviceId");
        String method = r.str("method", "gcm");
        String token = r.str("token");
        if ("gcm".equals(method) && (token == null || token.isEmpty())) throw err(400, "The field \"token\" is missing.");
        if (token == null || token.isEmpty()) token = st.token(32);
        JSONObject reg = o("deviceId", deviceId, "app", r.str("app"), "method", method, "token", token,
                "user", r.str("user"), "group", r.str("group"), "memberId", id, "update", State.now());
        // The registration is only kept in memory, one per member, so a later call replaces it; no
        // push service is contacted.
        st.push.put(id, reg);
        return o("data", reg, "token", token);
    }
}
