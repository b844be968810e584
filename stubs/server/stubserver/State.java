// In-memory state of the stand-in backend: the seed catalogue, members and all they do, and the
// JSON shapes the app reads (API.md §3). Public methods are for tests to read and nudge it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class State {

    static final ZoneId HK = ZoneId.of("Asia/Hong_Kong");
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    final String base;
    final JSONObject seed;
    final Random random = new SecureRandom();
    private long seq = 10000;
    private long qrFetches;

    final Map<Long, JSONObject> brands = new LinkedHashMap<>();
    final Map<Long, JSONObject> stores = new LinkedHashMap<>();
    final Map<String, JSONObject> queues = new LinkedHashMap<>();
    final Map<Long, JSONObject> rewards = new LinkedHashMap<>();
    final Map<String, String> regionNames = new HashMap<>();
    final Map<String, JSONObject> menuItems = new HashMap<>();

    final Map<Long, JSONObject> members = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final Map<String, JSONObject> cakeOrders = new LinkedHashMap<>();
    final Map<String, JSONObject> offers = new LinkedHashMap<>();
    final Map<Long, Set<Long>> bookmarks = new HashMap<>();
    final Map<Long, List<JSONObject>> messages = new HashMap<>();
    final Map<Long, List<JSONObject>> log = new HashMap<>();
    final Map<Long, List<JSONObject>> records = new HashMap<>();
    final Map<Long, Map<String, JSONObject>> freq = new HashMap<>();
    final Map<String, JSONObject> shares = new HashMap<>();
    final Map<String, JSONObject> smsSessions = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Map<Long, JSONObject> push = new HashMap<>();
    final Map<Long, byte[]> avatars = new HashMap<>();
    final Set<String> receipts = new LinkedHashSet<>();
    final List<JSONObject> statusReports = new ArrayList<>();

    State(JSONObject seed, String base) throws JSONException {
        this.seed = seed;
        this.base = base;
        for (JSONObject g : objects(seed.optJSONArray("geo"))) {
            regionNames.put(g.optString("admin1"), g.optString("name"));
            for (JSONObject r : objects(g.optJSONArray("subs"))) regionNames.put(r.optString("admin1"), r.optString("name"));
        }
        for (JSONObject b : objects(seed.optJSONArray("brands"))) {
            brands.put(b.optLong("id"), b);
            for (JSONObject s : objects(b.optJSONArray("stores"))) {
                s.put("brandId", b.optLong("id"));
                stores.put(s.optLong("id"), s);
                JSONArray qs = s.optJSONArray("queues");
                for (int i = 0; qs != null && i < qs.length(); i++) {
                    JSONArray q = qs.optJSONArray(i);
                    String id = s.optLong("id") + "-" + q.optString(0);
                    queues.put(id, o("id", id, "storeId", s.optLong("id"), "prefix", q.optString(0), "min", q.optInt(1),
                            "max", q.optInt(2), "current", q.optLong(3), "last", q.optLong(4), "range", 1000,
                            "tnc", seed.optString("queueTnc"), "name", "Party of " + q.optInt(1) + " to " + q.optInt(2)));
                }
            }
        }
        JSONObject menus = seed.optJSONObject("menus");
        for (String key : menus == null ? Set.<String>of() : menus.keySet()) {
            for (JSONObject c : objects(menus.optJSONArray(key))) {
                for (JSONObject g : objects(c.optJSONArray("groups"))) {
                    JSONArray items = g.optJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONArray t = items.optJSONArray(i);
                        menuItems.put(t.optString(0), o("id", t.optString(0), "name", t.optString(1), "price", t.optDouble(2),
                                "inventory", t.length() > 3 ? t.optInt(3) : -1));
                    }
                }
            }
        }
        for (JSONObject item : objects(seed.optJSONObject("cake").optJSONArray("items"))) menuItems.put(item.optString("id"), item);
        for (JSONObject r : objects(seed.optJSONArray("rewards"))) rewards.put(r.optLong("id"), r);
        for (JSONObject m : objects(seed.optJSONArray("members"))) {
            long id = m.optLong("id");
            seq = Math.max(seq, id);
            addMember(copy(m).put("verified", true));
            JSONArray os = m.optJSONArray("offers");
            for (int i = 0; os != null && i < os.length(); i++) {
                newOffer(id, os.optJSONArray(i).optLong(0), "welcome", os.optJSONArray(i).optInt(1));
            }
            JSONArray bs = m.optJSONArray("bookmarks");
            for (int i = 0; bs != null && i < bs.length(); i++) bookmarks.get(id).add(bs.optLong(i));
        }
    }

    /** A new member record: empty bookmarks, programme progress (seeded "frequency"/"favourites"), welcome inbox. */
    void addMember(JSONObject m) {
        long id = m.optLong("id");
        members.put(id, m);
        bookmarks.put(id, new LinkedHashSet<>());
        Map<String, JSONObject> progress = new LinkedHashMap<>();
        JSONObject f = m.optJSONObject("frequency");
        JSONArray favs = m.optJSONArray("favourites");
        for (JSONObject p : objects(seed.optJSONArray("frequency"))) {
            String guid = p.optString("guid");
            boolean fav = favs != null && favs.toString().contains("\"" + guid + "\"");
            progress.put(guid, o("progress", f == null ? 0 : f.optDouble(guid, 0), "fav", fav));
        }
        freq.put(id, progress);
        welcome(id);
    }

    // ---- small helpers -------------------------------------------------------------------

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject put(JSONObject j, String k, Object v) {
        try {
            if (v instanceof Collection) v = new JSONArray((Collection<?>) v);
            return j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        }
        return list;
    }

    static JSONObject copy(JSONObject j) {
        try {
            return new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String day(int offset) {
        return LocalDate.now(HK).plusDays(offset).toString();
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    JSONObject image(String name, int w, int h) {
        String url = base + "/img/" + name + ".png";
        return o("url", url, "source", url, "width", w, "height", h);
    }

    String qrUrl(String content) {
        return base + "/qr?c=" + java.net.URLEncoder.encode(content, java.nio.charset.StandardCharsets.UTF_8);
    }

    JSONObject link(String url, String title) {
        return o("url", url, "title", title);
    }

    void log(long memberId, String desc) {
        log.computeIfAbsent(memberId, k -> new ArrayList<>()).add(0, o("desc", desc, "create", now()));
    }

    // ---- catalogue shapes ----------------------------------------------------------------

    JSONObject brand(long id) {
        JSONObject b = brands.get(id);
        if (b == null) throw BackendServer.err(404, "There is no brand " + id + ".");
        return b;
    }

    JSONObject store(long id) {
        JSONObject s = stores.get(id);
        if (s == null) throw BackendServer.err(404, "There is no store " + id + ".");
        return s;
    }

    List<JSONObject> storesOf(long brandId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : stores.values()) {
            if (s.optLong("brandId") == brandId && !s.optBoolean("hidden")) list.add(s);
        }
        return list;
    }

    JSONObject brandJson(JSONObject b, List<JSONObject> storeList) {
        long id = b.optLong("id");
        JSONObject links = o("website", link(base + "/pages/brand-" + id, b.optString("name")),
                "facebook", link(base + "/pages/facebook-" + id, "Facebook"));
        if (b.optBoolean("ordering")) put(links, "ordering", link(base + "/pages/ordering-" + id, "Order online"));
        JSONObject j = o("id", id, "name", b.optString("name"), "fbId", "", "desc", b.optString("desc"), "note", b.optString("note"),
                "styles", b.optJSONArray("styles"), "tags", b.optJSONArray("tags"), "price", b.optDouble("price", 0),
                "price2", b.optDouble("price2", 0), "colors", b.optJSONObject("colors"), "storeCount", storesOf(id).size(),
                "published", true, "update", now(), "links", links,
                "ads", new JSONArray().put(o("name", b.optString("name"), "type", "image", "image", image("brand-" + id + "-ad", 720, 360))),
                "images", o("logo", image("brand-" + id + "-logo", 120, 120), "wlogo", image("brand-" + id + "-wlogo", 120, 120)),
                "rewards", new JSONArray(), "promotions", new JSONArray(), "campaigns", new JSONArray());
        if (storeList != null) {
            JSONArray arr = new JSONArray();
            for (JSONObject s : storeList) arr.put(s);
            put(j, "stores", arr);
        }
        return j;
    }

    JSONObject brandBrief(long id) {
        JSONObject b = brands.get(id);
        return b == null ? null : brandJson(b, null);
    }

    JSONObject location(JSONObject s) {
        String code = s.optString("region");
        String region = regionNames.getOrDefault(code, code);
        return o("region", region, "regionCode", code, "mall", s.optString("mall"), "note", s.optString("shop"),
                "hint", s.optString("mall") + " " + s.optString("shop"),
                "full", s.optString("shop") + ", " + s.optString("mall") + ", " + s.optString("street") + ", " + region,
                "line", s.optString("street") + ", " + region, "phone", s.optString("phone"), "hours", s.optString("hours"),
                "latitude", s.optDouble("lat", 0), "longitude", s.optDouble("lng", 0));
    }

    List<JSONObject> queuesOf(long storeId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : queues.values()) if (q.optLong("storeId") == storeId) list.add(q);
        return list;
    }

    JSONObject storeJson(JSONObject s, boolean withBrand) {
        long id = s.optLong("id");
        long waiting = 0;
        JSONObject first = null;
        for (JSONObject q : queuesOf(id)) {
            waiting += Math.max(0, q.optLong("last") - q.optLong("current"));
            if (first == null) first = q;
        }
        JSONObject meta = o("id", String.valueOf(id), "queueTickets", waiting, "queueAverage", waiting * 4,
                "queueHistory", 0);
        if (first != null) {
            put(meta, "queueCurrent", first.optLong("current"));
            put(meta, "queueLast", first.optLong("last"));
            put(meta, "queueRange", first.optLong("range"));
            put(meta, "queuePrefix", first.optString("prefix"));
            put(meta, "queueName", first.optString("name"));
        }
        JSONObject j = o("id", id, "name", s.optString("name"), "brandId", s.optLong("brandId"),
                "features", s.optJSONArray("features"), "tags", s.optJSONArray("tags"),
                "payments", List.of("cash", "visa", "mastercard", "octopus"), "remark", s.optString("remark", ""),
                "images", o("logo", image("brand-" + s.optLong("brandId") + "-logo", 120, 120)),
                "location", location(s), "meta", meta, "ads", new JSONArray());
        if (withBrand) put(j, "brand", brandBrief(s.optLong("brandId")));
        return j;
    }

    JSONObject storeBrief(long id) {
        JSONObject s = stores.get(id);
        return s == null ? null : storeJson(s, false);
    }

    JSONObject queueJson(JSONObject q) {
        return o("id", q.optString("id"), "min", q.optInt("min"), "max", q.optInt("max"), "current", q.optLong("current"),
                "last", q.optLong("last"), "prefix", q.optString("prefix"), "range", q.optLong("range"),
                "periods", q.has("periods") ? q.optJSONArray("periods") : new JSONArray(), "tnc", q.optString("tnc"), "name", q.optString("name"));
    }

    JSONObject rewardJson(JSONObject r) {
        return o("id", r.optLong("id"), "name", r.optString("name"), "brandId", r.optLong("brandId"),
                "image", image("reward-" + r.optLong("id"), 300, 200), "restriction", r.optString("restriction"),
                "instruction", r.optString("instruction"));
    }

    // ---- members -------------------------------------------------------------------------

    JSONObject member(long id) {
        JSONObject m = members.get(id);
        if (m == null) throw BackendServer.err(601, "Your session has ended. Please sign in again.");
        return m;
    }

    JSONObject memberByPhone(String phone) {
        for (JSONObject m : members.values()) if (phone != null && phone.equals(m.optString("phone"))) return m;
        return null;
    }

    JSONObject memberByFacebook(String fb) {
        for (JSONObject m : members.values()) if (fb.equals(m.optString("facebookId"))) return m;
        return null;
    }

    String session(long memberId) {
        String sid = token(32);
        sessions.put(sid, memberId);
        return sid;
    }

    /** The member of the request's sid, or 601 when there is none or it is unknown. */
    long auth(BackendServer.Req r) {
        Long id = r.sid() == null ? null : sessions.get(r.sid());
        if (id == null || !members.containsKey(id)) {
            throw BackendServer.err(601, "Your session has expired. Please sign in again.");
        }
        return id;
    }

    void welcome(long memberId) {
        List<JSONObject> inbox = messages.computeIfAbsent(memberId, k -> new ArrayList<>());
        for (JSONObject t : objects(seed.optJSONArray("messages"))) {
            JSONObject m = copy(t);
            put(m, "id", nextId());
            put(m, "delivery", now() - t.optInt("daysAgo") * DAY);
            m.remove("daysAgo");
            inbox.add(m);
        }
    }

    void message(long memberId, String title, String body, JSONObject action) {
        messages.computeIfAbsent(memberId, k -> new ArrayList<>())
                .add(0, o("id", nextId(), "title", title, "body", body, "mime", "text", "delivery", now(), "action", action));
    }

    JSONObject memberBrief(long id) {
        JSONObject m = members.get(id);
        if (m == null) return null;
        String first = m.optString("firstName"), last = m.optString("lastName");
        return o("id", id, "pId", id, "memberId", id, "name", last + " " + first, "nickname", m.optString("fbNickname", first),
                "firstName", first, "lastName", last, "phone", m.optString("phone"), "email", m.optString("email"),
                "avatarUrl", avatars.containsKey(id) ? base + "/avatar/" + id + ".png?v=" + m.optInt("avatarVersion")
                        : image("avatar-default", 120, 120).optString("url"));
    }

    JSONObject crm(JSONObject m) {
        long id = m.optLong("id");
        String first = m.optString("firstName"), last = m.optString("lastName");
        String memberNo = "M" + id;
        long bucket = now() / (Math.max(1, seed.optInt("qrRefresh", 5)) * 60_000L);
        String qr = "MEMBER:" + memberNo + ":" + bucket;
        return o("NoOfRecruitedMembers", m.optInt("recruited"), "PersonalCap", 10, "EveryXMembers", 3,
                "RecruitmentReminder", 0, "BirthDay", m.optInt("bday"), "BirthMonth", m.optInt("bmonth"),
                "bday", m.optInt("bday"), "bmonth", m.optInt("bmonth"), "CardNo1", m.optString("cardNo1"),
                "CardNo2", m.optString("cardNo2"), "ReferralCode", m.optString("referralCode"),
                "FacebookID", m.optString("facebookId"), "FBNickname", m.optString("fbNickname"),
                "Salutation", "F".equals(m.optString("gender")) ? 2 : 1, "UserName", m.optString("phone"), "Status", 1,
                "Region", 852, "Tier", 1, "FullName", last + " " + first, "FullNameOther", first + " " + last,
                "Email", m.optString("email"), "PreferredLanguage", m.optString("language", "TC"),
                "Gender", m.optString("gender"), "ReceiptType", "E", "MobilePhone", m.optString("phone"),
                "FamilyName", last, "GivenName", first, "MemberNo", memberNo,
                "LotteryBase", seed.optJSONObject("lottery").optDouble("unit", 200),
                "LotteryTarget", m.optDouble("lotteryTarget", 0), "LotteryBalance", m.optInt("lotteryBalance"),
                "RewardCount", offersOf(id).size(), "qrcode2", qr, "qrcodeUrl", qrUrl(qr), "qrcodeUrl2", qrUrl(qr),
                "NotRecPromoMesg", m.optBoolean("marketing") ? "Y" : "N",
                "WithPassword", m.optString("password").isEmpty() ? "N" : "Y");
    }

    JSONObject profileJson(long id) {
        JSONObject m = member(id);
        JSONObject p = memberBrief(id);
        int ticketCount = 0, reservationCount = 0;
        for (JSONObject t : ticketsOf(id)) if (!"cancelled".equals(t.optString("status"))) ticketCount++;
        for (JSONObject r : reservations.values()) {
            if (r.optLong("memberId") == id && "confirmed".equals(r.optString("status")) && r.optLong("start") > now()) {
                reservationCount++;
            }
        }
        JSONArray pools = new JSONArray();
        for (JSONObject pool : objects(seed.optJSONArray("pools"))) {
            pools.put(o("poolID", pool.optString("poolID"), "poolName", pool.optString("poolName"), "draw5", pool.optString("draw5")));
        }
        List<JSONObject> open = openOrdersOf(id);
        JSONArray orderList = new JSONArray();
        for (JSONObject ord : open) orderList.put(orderJson(ord));
        JSONArray marks = new JSONArray();
        for (long storeId : bookmarks.getOrDefault(id, Set.of())) marks.put(bookmarkJson(storeId, true));
        Map<Long, JSONArray> byBrand = new LinkedHashMap<>();
        for (JSONObject off : offersOf(id)) {
            long brandId = rewards.get(off.optLong("rewardId")).optLong("brandId");
            byBrand.computeIfAbsent(brandId, k -> new JSONArray()).put(offerJson(off));
        }
        JSONArray memberships = new JSONArray();
        for (Map.Entry<Long, JSONArray> e : byBrand.entrySet()) {
            memberships.put(o("id", e.getKey() * 100000 + id, "brandId", e.getKey(), "memberId", id, "brand", brandBrief(e.getKey()),
                    "create", now(), "points", 0, "checkins", 0, "offers", e.getValue()));
        }
        JSONArray inbox = new JSONArray();
        for (JSONObject msg : messages.getOrDefault(id, List.of())) inbox.put(messageJson(msg));
        put(p, "crm", crm(m));
        put(p, "meta", o("ticketCount", ticketCount, "reservationCount", reservationCount, "orderCount", open.size(),
                "rewardPools", pools));
        put(p, "bookmarks", marks);
        put(p, "orders", orderList);
        put(p, "messages", inbox);
        put(p, "memberships", memberships);
        return p;
    }

    JSONObject bookmarkJson(long storeId, boolean favorite) {
        JSONObject s = stores.get(storeId);
        return o("contentId", String.valueOf(storeId), "type", "Store", "favorite", favorite,
                "store", s == null ? null : storeJson(s, true));
    }

    JSONObject messageJson(JSONObject msg) {
        JSONObject j = copy(msg);
        JSONObject action = j.optJSONObject("action");
        if (action != null && action.optString("url").startsWith("/")) put(action, "url", base + action.optString("url"));
        if (!j.has("image")) put(j, "image", image("message-" + j.optString("id"), 600, 300));
        return j;
    }

    // ---- tickets, reservations, orders ---------------------------------------------------

    /** The member's tickets of the last 8 hours, newest first. */
    List<JSONObject> ticketsOf(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : tickets.values()) {
            if (t.optLong("memberId") == memberId && t.optLong("create") > now() - 8 * HOUR) list.add(0, t);
        }
        return list;
    }

    String ticketStatus(JSONObject t) {
        if ("cancelled".equals(t.optString("status"))) return "cancelled";
        JSONObject q = queues.get(t.optString("queueId"));
        return q != null && q.optLong("current") >= t.optLong("seq") ? "called" : "waiting";
    }

    JSONObject ticketJson(JSONObject t) {
        JSONObject q = queues.get(t.optString("queueId"));
        long waiting = Math.max(0, q.optLong("last") - q.optLong("current"));
        JSONObject meta = o("id", q.optString("id"), "queueCurrent", q.optLong("current"), "queueLast", q.optLong("last"),
                "queueRange", q.optLong("range"), "queuePrefix", q.optString("prefix"), "queueName", q.optString("name"),
                "queueTickets", waiting, "queueAverage", waiting * 4);
        String number = q.optString("prefix") + String.format("%03d", t.optLong("seq") % q.optLong("range"));
        return o("id", t.optString("id"), "queueId", q.optString("id"), "storeId", t.optLong("storeId"),
                "brandId", t.optLong("brandId"), "memberId", t.optLong("memberId"), "seq", t.optLong("seq"),
                "number", number, "seat", t.optInt("seat"), "phone", t.optString("phone"), "status", ticketStatus(t),
                "create", t.optLong("create"), "update", t.optLong("update", t.optLong("create")),
                "qrcode", "TICKET:" + t.optString("id") + ":" + number, "meta", meta,
                "brand", brandBrief(t.optLong("brandId")), "store", storeBrief(t.optLong("storeId")),
                "member", memberBrief(t.optLong("memberId")));
    }

    JSONObject reservationJson(JSONObject r) {
        return o("id", r.optString("id"), "number", r.optString("number"), "storeId", r.optLong("storeId"),
                "brandId", r.optLong("brandId"), "memberId", r.optLong("memberId"), "seat", r.optInt("seat"),
                "start", r.optLong("start"), "end", r.optLong("end"), "phone", r.optString("phone"),
                "customer", r.optString("customer"), "status", r.optString("status"),
                "rejected", "rejected".equals(r.optString("status")), "reject", r.has("reject") ? r.optString("reject") : null,
                "create", r.optLong("create"), "brand", brandBrief(r.optLong("brandId")),
                "store", storeJson(store(r.optLong("storeId")), true), "member", memberBrief(r.optLong("memberId")));
    }

    List<JSONObject> openOrdersOf(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ord : orders.values()) {
            if (ord.optLong("memberId") == memberId && ord.optLong("expire") > now()) list.add(0, ord);
        }
        return list;
    }

    JSONObject orderJson(JSONObject ord) {
        JSONObject j = copy(ord);
        put(j, "brand", brandBrief(ord.optLong("brandId")));
        JSONObject s = stores.get(ord.optLong(ord.has("pickupId") ? "pickupId" : "storeId"));
        if (s != null) {
            put(j, "store", storeJson(s, false));
            put(j, "location", location(s));
        }
        put(j, "qrcode", ord.optString("id"));
        put(j, "qrcodeUrl", qrUrl("ORDER:" + ord.optString("id")));
        return j;
    }

    // ---- offers, frequency ---------------------------------------------------------------

    JSONObject newOffer(long memberId, long rewardId, String type, int days) {
        String id = nextId();
        JSONObject off = o("id", id, "memberId", memberId, "rewardId", rewardId, "type", type, "create", now(),
                "expire", now() + days * DAY, "used", false, "code", "RW" + id);
        offers.put(id, off);
        return off;
    }

    /** The member's unused, unexpired offers. */
    List<JSONObject> offersOf(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject off : offers.values()) {
            if (off.optLong("memberId") == memberId && !off.optBoolean("used") && off.optLong("expire") > now()) list.add(off);
        }
        return list;
    }

    JSONObject offerJson(JSONObject off) {
        JSONObject r = rewards.get(off.optLong("rewardId"));
        long brandId = r.optLong("brandId");
        JSONObject brand = brands.get(brandId);
        // a new redeem code on each fetch
        String qr = "OFFER:" + off.optString("code") + ":" + (++qrFetches);
        return o("id", off.optString("id"), "rewardId", r.optLong("id"), "reward", rewardJson(r), "brand", brandBrief(brandId),
                "code", off.optString("code"), "qrcode", qr, "qrcodeUrl", qrUrl(qr), "type", off.optString("type"),
                "create", off.optLong("create"), "update", off.optLong("update", off.optLong("create")),
                "expire", off.optLong("expire"), "used", off.optBoolean("used"),
                "extra", o("isTransaferrable", r.optBoolean("transferable") ? "Y" : "N", "ApplicableForTakeAway", "N",
                        "Usage", "Once", "EligibleStores", brand == null ? "" : "All " + brand.optString("name") + " stores"));
    }

    JSONObject frequencyJson(long memberId, JSONObject p) {
        String guid = p.optString("guid");
        JSONObject mine = freq.get(memberId).get(guid);
        int from = p.optInt("from"), to = p.optInt("to");
        String flag = to < 0 ? "X" : from > -7 ? "N" : to <= 7 ? "T" : "";
        JSONObject brand = brands.get(p.optLong("brandId"));
        return o("FreqProgGUID", guid, "ProgName", p.optString("title"), "Title", p.optString("title"),
                "Subtitle", p.optString("subtitle"), "Brand", brand == null ? "" : brand.optString("name"),
                "ProgMode", p.optString("mode"), "ProgModeMax", p.optDouble("max", 0), "ProgModeTiers", p.optJSONArray("tiers"),
                "Progress", mine.optDouble("progress", 0), "RewardCount", p.optInt("rewardCount"),
                "StartDate", day(from), "EndDate", day(to), "Rules", p.optString("rules"), "TnC", p.optString("tnc"),
                "FavStatus", mine.optBoolean("fav") ? "Y" : "N", "FlagStatus", flag,
                "BannerImg", image("freq-" + guid, 600, 300).optString("url"),
                "NewTagImg", image("tag-new", 60, 30).optString("url"),
                "ExpiredTagImg", image("tag-expired", 60, 30).optString("url"),
                "SoonExpireTagImg", image("tag-expiring", 60, 30).optString("url"),
                "BottomLineColour", p.optString("colour", "333333").replace("#", ""));
    }

    // ---- pages ---------------------------------------------------------------------------

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String page(String name) {
        String title = seed.optJSONObject("links").optString(name, null);
        if (title != null) {
            return html(title, "<p>" + esc(title) + " of " + esc(seed.optJSONObject("group").optString("name"))
                    + ". This page is served by the stand-in server.</p>");
        }
        String[] parts = name.split("-");
        if (parts.length == 2 && parts[1].matches("\\d+") && brands.containsKey(Long.parseLong(parts[1]))) {
            JSONObject b = brands.get(Long.parseLong(parts[1]));
            return html(b.optString("name"), "<p>" + esc(b.optString("desc")) + "</p>");
        }
        if ("download".equals(name)) return html("Download", "<p>Version " + esc(seed.optJSONObject("android").optString("version")) + "</p>");
        throw BackendServer.err(404, "There is no page called " + name + ".");
    }

    String landing(String path) {
        return html("Open in the app", "<p>This link (" + esc(path) + ") opens in the members' app.</p>");
    }

    byte[] avatar(long memberId) {
        return avatars.get(memberId);
    }

    // ---- for tests -----------------------------------------------------------------------

    /** The member's profile as member.json returns it (crm, meta, bookmarks, orders, messages). */
    public synchronized JSONObject profile(long memberId) {
        return profileJson(memberId);
    }

    public synchronized Long memberIdByPhone(String phone) {
        JSONObject m = memberByPhone(phone);
        return m == null ? null : m.optLong("id");
    }

    /** Opens a session for a member without a login call; returns the sid. */
    public synchronized String newSession(long memberId) {
        member(memberId);
        return session(memberId);
    }

    public synchronized Long memberOfSession(String sid) {
        return sessions.get(sid);
    }

    /** The member's tickets of the last 8 hours (incl. cancelled), newest first, as the API shows them. */
    public synchronized List<JSONObject> tickets(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : ticketsOf(memberId)) list.add(ticketJson(t));
        return list;
    }

    public synchronized JSONObject ticket(String id) {
        JSONObject t = tickets.get(id);
        return t == null ? null : ticketJson(t);
    }

    /** The member's reservations (incl. cancelled), by start time. */
    public synchronized List<JSONObject> reservations(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : reservations.values()) if (r.optLong("memberId") == memberId) list.add(reservationJson(r));
        list.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        return list;
    }

    public synchronized JSONObject reservation(String id) {
        JSONObject r = reservations.get(id);
        return r == null ? null : reservationJson(r);
    }

    /** Ids of the stores the member has bookmarked. */
    public synchronized List<Long> bookmarks(long memberId) {
        return new ArrayList<>(bookmarks.getOrDefault(memberId, Set.of()));
    }

    /** The member's unused, unexpired offers. */
    public synchronized List<JSONObject> offers(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject off : offersOf(memberId)) list.add(offerJson(off));
        return list;
    }

    /** The member's open menu pre-orders. */
    public synchronized List<JSONObject> menuOrders(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ord : openOrdersOf(memberId)) list.add(orderJson(ord));
        return list;
    }

    public synchronized List<JSONObject> cakeOrders(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ord : cakeOrders.values()) if (ord.optLong("memberId") == memberId) list.add(0, orderJson(ord));
        return list;
    }

    public synchronized List<JSONObject> messages(long memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject msg : messages.getOrDefault(memberId, List.of())) list.add(messageJson(msg));
        return list;
    }

    /** The code of the latest SMS challenge sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        for (JSONObject s : smsSessions.values()) if (phone.equals(s.optString("phone"))) return s.optString("code");
        return null;
    }

    /** The text of the last SMS sent to the phone (verification code or temporary password), or null. */
    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    /** The push registration (deviceId, token, app, …) stored for the member, or null. */
    public synchronized JSONObject push(long memberId) {
        JSONObject p = push.get(memberId);
        return p == null ? null : copy(p);
    }

    public synchronized JSONObject queue(String queueId) {
        JSONObject q = queues.get(queueId);
        return q == null ? null : queueJson(q);
    }

    /** The store sets a queue's opening periods ("<cron> :: HH:mm - HH:mm", GMT+8); none = always open. */
    public synchronized void setPeriods(String queueId, String... periods) {
        put(queues.get(queueId), "periods", new JSONArray(List.of(periods)));
    }

    /** The store calls the next number of a queue (as the till would). */
    public synchronized void callNext(String queueId) {
        JSONObject q = queues.get(queueId);
        put(q, "current", Math.min(q.optLong("current") + 1, q.optLong("last")));
    }

    /** An offer is used at the till: it leaves the member's list. */
    public synchronized void useOffer(String offerId) {
        JSONObject off = offers.get(offerId);
        put(off, "used", true);
        put(off, "update", now());
        long brandId = rewards.get(off.optLong("rewardId")).optLong("brandId");
        records.computeIfAbsent(off.optLong("memberId"), k -> new ArrayList<>()).add(0, o("type", "rewards", "create", now(),
                "brandId", brandId, "crm", o("Remarks", rewards.get(off.optLong("rewardId")).optString("name"), "Status", "Used")));
    }

    /** The store rejects a booking, with a reason the app shows. */
    public synchronized void rejectReservation(String id, String reason) {
        JSONObject r = reservations.get(id);
        put(r, "status", "rejected");
        put(r, "reject", reason);
    }
}
