// Catalogue and store calls of the stand-in backend: startup, brand search (q grammar, region,
// radius), brands and stores, bookmarks, queue tickets, table bookings, menu pre-orders and the
// cake shop with its payment page.
package stubserver;

import static stubserver.BackendServer.data;
import static stubserver.BackendServer.err;
import static stubserver.State.DAY;
import static stubserver.State.HK;
import static stubserver.State.o;
import static stubserver.State.objects;
import static stubserver.State.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Shop {

    private final State st;

    Shop(State st) {
        this.st = st;
    }

    void routes(BackendServer s) {
        s.route("GET,POST", "/api/v1/mx1/startup.json", this::startup);
        s.route("GET,POST", "/api/v1/mx1/brand.json", this::search);
        s.route("GET,POST", "/api/v1/mx1/brand/(\\d+)\\.json", this::brandWithStores);
        s.route("GET,POST", "/api/v1/store/brand/(\\d+)\\.json", this::brandWithStores);
        s.route("GET,POST", "/api/v1/store/store/(\\d+)\\.json", r -> data(st.storeJson(st.store(Long.parseLong(r.id())), true)));
        s.route("GET,POST", "/api/v1/store/bookmark.json", this::bookmark);
        s.route("GET,POST", "/api/v1/queue/queue.json", this::queues);
        s.route("GET,POST", "/api/v1/queue/ticket.json", this::tickets);
        s.route("GET,PUT,POST", "/api/v1/queue/ticket/([^/]+)\\.json", this::ticket);
        s.route("POST", "/api/v1/queue/activity.json", r -> share(r, "ticket"));
        s.route("GET,POST", "/api/v1/reserve/list.json", this::bookingList);
        s.route("GET,POST", "/api/v1/reserve/reservation.json", this::reservations);
        s.route("GET,PUT,POST", "/api/v1/reserve/reservation/([^/]+)\\.json", this::reservation);
        s.route("POST", "/api/v1/reserve/activity.json", r -> share(r, "reservation"));
        s.route("GET,POST", "/api/v1/menu/store/(\\d+)\\.json", this::menu);
        s.route("GET,POST", "/api/v1/menu/order.json", r -> r.json != null && r.json.has("items") ? newOrder(r) : myOrders(r));
        s.route("POST", "/api/v1/mx1/order.json", this::newOrder);
        s.route("GET,POST,PUT,DELETE", "/api/v1/menu/order/([^/]+)\\.json", this::order);
        s.route("GET,POST", "/api/v1/cake/store/(\\d+)\\.json", this::cakeMenu);
        s.route("GET,POST", "/api/v1/cake/store.json", this::cakeStores);
        s.route("GET,POST", "/api/v1/cake/order.json", r -> r.json != null && r.json.has("orderitems") ? cakeOrder(r) : cakeOrders(r));
        s.route("GET,POST", "/api/v1/cake/order/([^/]+)\\.json", this::cakeOrderDetail);
        s.route("GET,POST", "/api/v1/cake/payment/([^/]+)", this::payment);
        s.route("GET", "/(confirm|failed)/([^/]+)", r -> new BackendServer.Html(State.html(
                "confirm".equals(r.id()) ? "Payment complete" : "Payment not completed",
                "<p>Order " + State.esc(r.match.group(2)) + "</p>")));
    }

    // ---- startup -------------------------------------------------------------------------

    private Object startup(BackendServer.Req r) throws Exception {
        JSONObject seed = st.seed;
        JSONObject links = new JSONObject();
        for (String name : seed.optJSONObject("links").keySet()) {
            put(links, name, st.link(st.base + "/pages/" + name, seed.optJSONObject("links").optString(name)));
        }
        JSONArray ads = new JSONArray();
        int i = 0;
        for (JSONObject ad : objects(seed.optJSONArray("ads"))) {
            long start = State.now() + ad.optInt("from") * DAY, end = State.now() + ad.optInt("to") * DAY;
            i++;
            if (start > State.now() || end < State.now()) continue;
            JSONObject img = st.image("ad-" + i, 720, 360);
            String url = ad.has("link") ? ad.optString("link") : st.base + "/pages/" + ad.optString("page");
            ads.put(o("name", ad.optString("name"), "type", ad.optString("type"), "stages", ad.optJSONArray("stages"),
                    "start", start, "end", end, "image", img, "images", o("default", img),
                    "links", o("default", st.link(url, ad.optString("name")), "app", st.link(url, "Open"))));
        }
        JSONArray brands = new JSONArray();
        for (JSONObject b : st.brands.values()) brands.put(st.brandJson(b, null));
        JSONObject lottery = seed.optJSONObject("lottery");
        JSONObject android = seed.optJSONObject("android");
        return data(o("elvoviaHost", st.base, "mx1Host", st.base,
                "verifyCodeLength", seed.optInt("verifyCodeLength", 6), "qrRefresh", seed.optInt("qrRefresh", 5),
                "ticker", seed.optString("ticker"), "tags", seed.optJSONArray("tags"),
                "filters", o("styles", seed.optJSONArray("styles")), "geo", seed.optJSONArray("geo"),
                "group", o("id", seed.optJSONObject("group").optLong("id"), "name", seed.optJSONObject("group").optString("name"),
                        "links", links, "ads", ads, "brands", brands),
                "android", o("version", android.optString("version"), "link", st.base + "/pages/download",
                        "updateMessage", android.optString("updateMessage")),
                "lotteryOn", lottery.optBoolean("on"), "lotteryPopup", lottery.optString("popup"),
                "lotteryMessage", lottery.optString("message"), "lotteryMessage2", lottery.optString("message2"),
                "lotteryLicense", lottery.optString("license"), "translates", seed.optJSONArray("translates")));
    }

    // ---- brand search --------------------------------------------------------------------

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A store as listed for a search: with its distance when the caller gave a position. */
    private JSONObject listed(JSONObject s, double lat, double lng) {
        JSONObject j = st.storeJson(s, false);
        if (lat != 0 && lng != 0) put(j, "distance", Math.round(distance(lat, lng, s.optDouble("lat", 0), s.optDouble("lng", 0))));
        return j;
    }

    private Object search(BackendServer.Req r) throws Exception {
        long group = r.num("groupId", 10000);
        double lat = r.dbl("latitude", 0), lng = r.dbl("longitude", 0);
        double radius = r.dbl("radius", 0);
        List<String> regions = new ArrayList<>();
        for (String code : r.str("region", "").split(",")) if (!code.trim().isEmpty()) regions.add(code.trim());
        Predicate<JSONObject[]> q = new Query(r.str("q", "")).parse();
        List<JSONObject> result = new ArrayList<>();
        if (group != st.seed.optJSONObject("group").optLong("id")) return data(new JSONArray());
        for (JSONObject b : st.brands.values()) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject s : st.storesOf(b.optLong("id"))) {
                String code = s.optString("region");
                boolean inRegion = regions.isEmpty() || regions.stream().anyMatch(c -> code.equals(c) || code.startsWith(c + "-"));
                if (!inRegion || !q.test(new JSONObject[]{b, s})) continue;
                JSONObject j = listed(s, lat, lng);
                if (radius > 0 && j.has("distance") && j.optLong("distance") > radius) continue;
                found.add(j);
            }
            if (found.isEmpty()) continue;
            found.sort(Comparator.comparingLong(j -> j.optLong("distance")));
            result.add(st.brandJson(b, found));
        }
        result.sort(Comparator.comparingLong(b -> b.optJSONArray("stores").optJSONObject(0).optLong("distance")));
        return data(new JSONArray(result));
    }

    /**
     * The q grammar of filter/Query: space-joined clauses, each true for a (brand, store) pair:
     * feature:(a OR b), bare words (OR-ed), tag:((c1 OR c2) AND (t1 AND t2)), price1>N, price2<=N,
     * brandId:N. Juxtaposed clauses AND; OR binds tighter.
     */
    final class Query {
        private final LinkedList<String> tokens = new LinkedList<>();

        Query(String text) {
            StringBuilder cur = new StringBuilder();
            for (char c : text.toCharArray()) {
                if (c == '(' || c == ')' || Character.isWhitespace(c)) {
                    if (cur.length() > 0) tokens.add(cur.toString());
                    cur.setLength(0);
                    if (!Character.isWhitespace(c)) tokens.add(String.valueOf(c));
                } else {
                    cur.append(c);
                }
            }
            if (cur.length() > 0) tokens.add(cur.toString());
        }

        Predicate<JSONObject[]> parse() {
            Predicate<JSONObject[]> p = x -> true;
            while (!tokens.isEmpty()) {
                if (")".equals(tokens.peek()) || "AND".equals(tokens.peek())) {
                    tokens.poll();
                    continue;
                }
                p = p.and(or(null));
            }
            return p;
        }

        private Predicate<JSONObject[]> and(String field) {
            Predicate<JSONObject[]> p = or(field);
            while (!tokens.isEmpty() && !")".equals(tokens.peek())) {
                if ("AND".equals(tokens.peek())) tokens.poll();
                if (tokens.isEmpty() || ")".equals(tokens.peek())) break;
                p = p.and(or(field));
            }
            return p;
        }

        private Predicate<JSONObject[]> or(String field) {
            Predicate<JSONObject[]> p = term(field);
            while ("OR".equals(tokens.peek())) {
                tokens.poll();
                if (tokens.isEmpty() || ")".equals(tokens.peek())) break;
                p = p.or(term(field));
            }
            return p;
        }

        private Predicate<JSONObject[]> term(String field) {
            String t = tokens.poll();
            if ("(".equals(t)) {
                Predicate<JSONObject[]> p = tokens.isEmpty() || ")".equals(tokens.peek()) ? x -> true : and(field);
                if (")".equals(tokens.peek())) tokens.poll();
                return p;
            }
            if (t.endsWith(":") && "(".equals(tokens.peek())) return term(t.substring(0, t.length() - 1));
            java.util.regex.Matcher cmp = java.util.regex.Pattern.compile("(\\w+)(<=|>=|<|>|=)(-?[\\d.]+)").matcher(t);
            if (cmp.matches()) {
                String f = cmp.group(1), op = cmp.group(2);
                double v = Double.parseDouble(cmp.group(3));
                return x -> {
                    double have = x[0].optDouble("price2".equals(f) ? "price2" : "price", 0);
                    switch (op) {
                        case "<=": return have <= v;
                        case ">=": return have >= v;
                        case "<": return have < v;
                        case ">": return have > v;
                        default: return have == v;
                    }
                };
            }
            int colon = t.indexOf(':');
            if (colon > 0) return leaf(t.substring(0, colon), t.substring(colon + 1));
            return leaf(field, t);
        }

        private Predicate<JSONObject[]> leaf(String field, String raw) {
            String v = raw.replace("\"", "").toLowerCase();
            String f = field == null ? "" : field.toLowerCase();
            return x -> {
                JSONObject b = x[0], s = x[1];
                switch (f) {
                    case "feature":
                        return ("ordering".equals(v) && b.optBoolean("ordering")) || contains(s.optJSONArray("features"), v);
                    case "tag": case "style": case "cuisine":
                        return contains(b.optJSONArray("styles"), v) || contains(b.optJSONArray("tags"), v)
                                || contains(s.optJSONArray("tags"), v);
                    case "brandid": case "brand":
                        return String.valueOf(b.optLong("id")).equals(v);
                    case "storeid":
                        return String.valueOf(s.optLong("id")).equals(v);
                    case "region":
                        return s.optString("region").toLowerCase().startsWith(v);
                    default:
                        String text = (b.optString("name") + " " + b.optString("desc") + " " + b.optString("note") + " "
                                + s.optString("name") + " " + st.regionNames.get(s.optString("region")) + " "
                                + b.optJSONArray("styles")).toLowerCase();
                        return text.contains(v);
                }
            };
        }
    }

    static boolean contains(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equalsIgnoreCase(v)) return true;
        return false;
    }

    private Object brandWithStores(BackendServer.Req r) throws Exception {
        JSONObject b = st.brand(Long.parseLong(r.id()));
        double lat = r.dbl("latitude", 0), lng = r.dbl("longitude", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : st.storesOf(b.optLong("id"))) list.add(listed(s, lat, lng));
        if (lat != 0 && lng != 0) list.sort(Comparator.comparingLong(j -> j.optLong("distance")));
        return data(st.brandJson(b, list));
    }

    // ---- bookmarks -----------------------------------------------------------------------

    private Object bookmark(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        java.util.Set<Long> marks = st.bookmarks.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>());
        if (!r.has("contentId")) {
            JSONArray list = new JSONArray();
            if ("Store".equalsIgnoreCase(r.str("type", "Store"))) for (long storeId : marks) list.put(st.bookmarkJson(storeId, true));
            return data(list);
        }
        String type = r.str("type", "Store");
        if (!"Store".equalsIgnoreCase(type)) throw err(400, "Only stores can be bookmarked.");
        long storeId = r.num("contentId", 0);
        JSONObject s = st.store(storeId);
        boolean favorite = !"false".equalsIgnoreCase(r.str("favorite", "true"));
        if (favorite) marks.add(storeId);
        else marks.remove(storeId);
        st.log(id, (favorite ? "Bookmarked " : "Removed bookmark of ") + s.optString("name"));
        return data(st.bookmarkJson(storeId, favorite));
    }

    // ---- queue tickets -------------------------------------------------------------------

    private Object queues(BackendServer.Req r) throws Exception {
        st.auth(r);
        JSONObject s = st.store(r.num("storeId", 0));
        JSONArray list = new JSONArray();
        if (contains(s.optJSONArray("features"), "queuing")) for (JSONObject q : st.queuesOf(s.optLong("id"))) list.put(st.queueJson(q));
        if (list.length() == 0) return o("data", list, "message", s.optString("name") + " is not taking queue tickets at the moment.");
        return data(list);
    }

    private Object tickets(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        if (!(r.has("storeId") && r.has("seats"))) {
            JSONArray list = new JSONArray();
            for (JSONObject t : st.ticketsOf(id)) list.put(fields(st.ticketJson(t), r.str("fields")));
            return data(list);
        }
        JSONObject s = st.store(r.num("storeId", 0));
        if (!contains(s.optJSONArray("features"), "queuing")) throw err(400, s.optString("name") + " does not take queue tickets.");
        long seats = r.num("seats", 0);
        if (seats < 1) throw err(400, "Please choose how many people are in your party.");
        String phone = Accounts.phone(r.str("phone", ""));
        if (!phone.isEmpty() && !phone.matches("^[2-9]\\d{7}$")) throw err(400, "Please enter an 8-digit phone number.");
        JSONObject queue = null;
        for (JSONObject q : st.queuesOf(s.optLong("id"))) {
            if (q.optInt("min") <= seats && seats <= q.optInt("max")) queue = q;
        }
        if (queue == null) throw err(400, s.optString("name") + " has no queue for a party of " + seats + ".");
        int active = 0;
        for (JSONObject t : st.ticketsOf(id)) if (!"cancelled".equals(t.optString("status"))) active++;
        if (active >= 3) throw err(400, "You already hold 3 tickets. Please cancel one before taking another.");
        long seq = queue.optLong("last") + 1;
        put(queue, "last", seq);
        String ticketId = st.nextId();
        JSONObject t = o("id", ticketId, "queueId", queue.optString("id"), "storeId", s.optLong("id"),
                "brandId", s.optLong("brandId"), "memberId", id, "seq", seq, "seat", seats, "phone", phone,
                "status", "waiting", "create", State.now());
        st.tickets.put(ticketId, t);
        JSONObject json = st.ticketJson(t);
        st.log(id, "Took ticket " + json.optString("number") + " at " + s.optString("name"));
        return data(json);
    }

    /** Keeps brand/store/member only when "fields" names them (all when it is absent). */
    static JSONObject fields(JSONObject j, String fields) {
        if (fields == null || fields.isEmpty()) return j;
        for (String k : new String[]{"brand", "store", "member"}) if (!("," + fields + ",").contains("," + k + ",")) j.remove(k);
        return j;
    }

    private Object ticket(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject t = st.tickets.get(r.id());
        if (t == null) throw err(404, "There is no ticket " + r.id() + ".");
        if ("GET".equals(r.method) && !r.has("action")) return data(st.ticketJson(t));
        if (!"cancel".equals(r.str("action"))) throw err(400, "The action \"" + r.str("action", "") + "\" is not known.");
        if (t.optLong("memberId") != id) throw err(403, "Only the member who took this ticket can cancel it.");
        if (!"cancelled".equals(t.optString("status"))) {
            put(t, "status", "cancelled");
            put(t, "update", State.now());
            st.log(id, "Cancelled ticket " + st.ticketJson(t).optString("number"));
        }
        return data(st.ticketJson(t));
    }

    /** share → data.link with a key; shared + key → the shared ticket or reservation. */
    private Object share(BackendServer.Req r, String type) throws Exception {
        long id = st.auth(r);
        String action = r.str("action", "");
        if ("share".equals(action)) {
            String targetId = r.need(type + "Id");
            JSONObject target = "ticket".equals(type) ? st.tickets.get(targetId) : st.reservations.get(targetId);
            if (target == null) throw err(404, "There is no " + type + " " + targetId + ".");
            if (target.optLong("memberId") != id) throw err(400, "Only the owner can share this " + type + ".");
            String key = st.token(16);
            st.shares.put(key, o("type", type, "id", targetId, "memberId", id, "title", r.str("title"), "desc", r.str("desc")));
            return data(o("link", st.base + "/" + type + "/share?key=" + key, "key", key));
        }
        if ("shared".equals(action)) {
            JSONObject share = st.shares.get(r.need("key"));
            if (share == null || !type.equals(share.optString("type"))) throw err(404, "This shared link is no longer valid.");
            String targetId = share.optString("id");
            JSONObject json = "ticket".equals(type) ? st.ticketJson(st.tickets.get(targetId)) : st.reservationJson(st.reservations.get(targetId));
            return o(type, json, "data", o("sender", st.memberBrief(share.optLong("memberId"))));
        }
        throw err(400, "The action \"" + action + "\" is not known.");
    }

    // ---- table bookings ------------------------------------------------------------------

    private JSONObject bookingConfig(JSONObject s) throws Exception {
        if (!contains(s.optJSONArray("features"), "booking")) throw err(604, s.optString("name") + " does not take table bookings online.");
        JSONObject c = State.copy(st.seed.optJSONObject("booking"));
        JSONObject own = s.optJSONObject("booking");
        if (own != null) for (String k : own.keySet()) put(c, k, own.opt(k));
        return c;
    }

    /** Start times (ms, device zone) of a day's bookable slots that are still free for a store. */
    private List<Long> freeSlots(JSONObject s, JSONObject c, LocalDate day) {
        ZoneId zone = ZoneId.systemDefault();
        List<Long> list = new ArrayList<>();
        LocalTime open = LocalTime.parse(c.optString("open")), close = LocalTime.parse(c.optString("close"));
        for (LocalTime t = open; !t.isAfter(close); t = t.plusMinutes(c.optInt("step", 30))) {
            long start = day.atTime(t).atZone(zone).toInstant().toEpochMilli();
            if (start > State.now() && booked(s.optLong("id"), start) < c.optInt("tables", 1)) list.add(start);
            if (t.plusMinutes(c.optInt("step", 30)).isBefore(t)) break;
        }
        return list;
    }

    private int booked(long storeId, long start) {
        int n = 0;
        for (JSONObject r : st.reservations.values()) {
            if (r.optLong("storeId") == storeId && r.optLong("start") == start && "confirmed".equals(r.optString("status"))) n++;
        }
        return n;
    }

    private Object bookingList(BackendServer.Req r) throws Exception {
        JSONObject s = st.store(r.num("storeId", 0));
        JSONObject c = bookingConfig(s);
        ZoneId zone = ZoneId.systemDefault();
        JSONArray dates = new JSONArray();
        LocalDate today = LocalDate.now(zone);
        for (int i = 0; i < c.optInt("days", 14); i++) {
            if (!freeSlots(s, c, today.plusDays(i)).isEmpty()) dates.put(today.plusDays(i).atStartOfDay(zone).toInstant().toEpochMilli());
        }
        JSONObject list = o("min", c.optInt("min"), "max", c.optInt("max"), "duration", c.optInt("duration", 60),
                "tnc", c.optString("tnc"), "dates", dates, "storeId", s.optLong("id"));
        if (!r.has("seats")) {
            if (dates.length() == 0) throw err(604, "All tables at " + s.optString("name") + " are booked. Please try another store.");
            put(list, "availableSlots", new JSONArray());
            return data(new JSONArray().put(list));
        }
        long seats = r.num("seats", 0);
        if (seats < c.optInt("min") || seats > c.optInt("max")) {
            throw err(604, "Parties of " + seats + " cannot be booked online. Please call the store.");
        }
        LocalDateTime from = r.has("from") ? parseTime(r.str("from")) : today.atStartOfDay();
        LocalDateTime to = r.has("to") ? parseTime(r.str("to")) : from.plusDays(1);
        JSONArray slots = new JSONArray();
        for (LocalDate d = from.toLocalDate(); d.isBefore(to.toLocalDate()) || d.equals(from.toLocalDate()); d = d.plusDays(1)) {
            if (ChronoUnit.DAYS.between(today, d) >= c.optInt("days", 14)) break;
            for (long start : freeSlots(s, c, d)) {
                LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(start), zone);
                if (t.isBefore(from) || !t.isBefore(to)) continue;
                slots.put(o("start", start, "startTime", t.toLocalTime().toString(),
                        "endTime", t.toLocalTime().plusMinutes(c.optInt("duration", 60)).toString(), "seats", seats));
            }
        }
        if (slots.length() == 0) {
            throw err(604, "All tables on " + from.toLocalDate() + " are booked. Please choose another day.");
        }
        put(list, "availableSlots", slots);
        return data(new JSONArray().put(list));
    }

    static LocalDateTime parseTime(String s) {
        try {
            String t = s.trim().replace(' ', 'T');
            if (t.length() > 16) t = t.substring(0, 16);
            return LocalDateTime.parse(t);
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw err(400, "The time \"" + s + "\" is not in the form yyyy-MM-ddTHH:mm.");
        }
    }

    private Object reservations(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        if (!(r.has("storeId") && r.has("start"))) {
            JSONArray list = new JSONArray();
            // a booking the member cancelled leaves the list; one the store declined stays, with its reason
            for (JSONObject j : st.reservations(id)) if (!"cancelled".equals(j.optString("status"))) list.put(fields(j, r.str("fields")));
            return data(list);
        }
        JSONObject s = st.store(r.num("storeId", 0));
        JSONObject c = bookingConfig(s);
        long seats = r.num("seats", 0);
        if (seats < c.optInt("min") || seats > c.optInt("max")) {
            throw err(604, "Parties of " + seats + " cannot be booked online. Please call the store.");
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime startTime = parseTime(r.str("start"));
        long start = startTime.atZone(zone).toInstant().toEpochMilli();
        long end = r.has("end") ? parseTime(r.str("end")).atZone(zone).toInstant().toEpochMilli()
                : start + c.optInt("duration", 60) * 60_000L;
        LocalTime t = startTime.toLocalTime();
        long minutes = ChronoUnit.MINUTES.between(LocalTime.parse(c.optString("open")), t);
        long days = ChronoUnit.DAYS.between(LocalDate.now(zone), startTime.toLocalDate());
        if (start <= State.now() || days >= c.optInt("days", 14) || minutes < 0 || minutes % c.optInt("step", 30) != 0
                || t.isAfter(LocalTime.parse(c.optString("close")))) {
            throw err(604, s.optString("name") + " takes bookings for the next " + c.optInt("days", 14) + " days, every "
                    + c.optInt("step", 30) + " minutes from " + c.optString("open") + " to " + c.optString("close") + ".");
        }
        if (booked(s.optLong("id"), start) >= c.optInt("tables", 1)) {
            throw err(403, "The " + t + " slot on " + startTime.toLocalDate() + " is fully booked. Please choose another time.");
        }
        for (JSONObject other : st.reservations.values()) {
            if (other.optLong("memberId") == id && other.optLong("storeId") == s.optLong("id") && other.optLong("start") == start
                    && "confirmed".equals(other.optString("status"))) {
                throw err(400, "You already have a booking at " + s.optString("name") + " at this time.");
            }
        }
        String phone = Accounts.phone(r.str("phone", st.member(id).optString("phone")));
        if (!phone.matches("^[2-9]\\d{7}$")) throw err(400, "Please enter an 8-digit phone number.");
        String customer = r.str("customer", "").trim();
        if (customer.replace(",", "").trim().isEmpty()) throw err(400, "Please enter the name for the booking.");
        String resId = st.nextId();
        JSONObject res = o("id", resId, "number", "R" + resId.substring(resId.length() - 4), "storeId", s.optLong("id"),
                "brandId", s.optLong("brandId"), "memberId", id, "seat", seats, "start", start, "end", end, "phone", phone,
                "customer", customer, "status", "confirmed", "create", State.now());
        st.reservations.put(resId, res);
        st.log(id, "Booked a table for " + seats + " at " + s.optString("name") + " on " + startTime.toLocalDate() + " " + t);
        return data(st.reservationJson(res));
    }

    private Object reservation(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject res = st.reservations.get(r.id());
        if (res == null) throw err(404, "There is no booking " + r.id() + ".");
        if ("GET".equals(r.method) && !r.has("action")) return data(st.reservationJson(res));
        if (!"cancel".equals(r.str("action"))) throw err(400, "The action \"" + r.str("action", "") + "\" is not known.");
        if (res.optLong("memberId") != id) throw err(400, "Only the member who made this booking can cancel it.");
        if ("rejected".equals(res.optString("status"))) throw err(400, "The store has already declined this booking.");
        if (!"cancelled".equals(res.optString("status"))) {
            put(res, "status", "cancelled");
            st.log(id, "Cancelled booking " + res.optString("number"));
        }
        return data(st.reservationJson(res));
    }

    // ---- menus and pre-orders ------------------------------------------------------------

    JSONObject itemJson(JSONObject item, String groupId) {
        String id = item.optString("id");
        int inventory = item.optInt("inventory", -1);
        return o("id", id, "backendId", item.optString("backendId", id), "name", item.optString("name"),
                "printName", item.optString("name"), "desc", item.optString("desc", ""), "price", item.optDouble("price", 0),
                "price0", item.optDouble("price0", item.optDouble("price", 0)), "price2", item.optDouble("price", 0),
                "weight", item.optDouble("weight", 0), "remark", item.optString("remark", ""), "group", groupId,
                "featured", false, "discounted", false, "published", true, "suspended", false, "inventory", inventory,
                "tags", List.of("dinein", "takeout"), "images", o("default", st.image("item-" + id, 300, 300)));
    }

    /** The store's menu categories; with available=true sold-out items are left out. */
    JSONArray categories(JSONObject s, boolean available) {
        JSONArray out = new JSONArray();
        JSONArray menu = s.has("menu") ? st.seed.optJSONObject("menus").optJSONArray(s.optString("menu")) : null;
        for (JSONObject c : objects(menu)) {
            JSONArray groups = new JSONArray();
            boolean mainAvailable = false;
            for (JSONObject g : objects(c.optJSONArray("groups"))) {
                JSONArray items = new JSONArray();
                JSONArray raw = g.optJSONArray("items");
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject item = st.menuItems.get(raw.optJSONArray(i).optString(0));
                    if (available && item.optInt("inventory", -1) == 0) continue;
                    items.put(itemJson(item, g.optString("id")));
                    if (!g.optBoolean("modifier") && item.optInt("inventory", -1) != 0) mainAvailable = true;
                }
                groups.put(o("id", g.optString("id"), "name", g.optString("name"), "min", g.optInt("min"), "max", g.optInt("max"),
                        "modifier", g.optBoolean("modifier"), "optional", g.optBoolean("optional"), "repeat", g.optBoolean("repeat"),
                        "published", true, "items", items));
            }
            out.put(o("id", c.optString("id"), "name", c.optString("name"), "published", true, "mainItemAvailable", mainAvailable,
                    "images", o("default", st.image("category-" + c.optString("id"), 300, 300)),
                    "image", st.image("category-" + c.optString("id"), 300, 300), "groups", groups));
        }
        return out;
    }

    private Object menu(BackendServer.Req r) throws Exception {
        JSONObject s = st.store(Long.parseLong(r.id()));
        JSONObject j = st.storeJson(s, true);
        put(j, "categories", categories(s, "true".equalsIgnoreCase(r.str("available", "false"))));
        return data(j);
    }

    private Object myOrders(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONArray list = new JSONArray();
        for (JSONObject ord : st.openOrdersOf(id)) list.put(st.orderJson(ord));
        return data(list);
    }

    /** Checks the JSON items of a menu order against the store's menu; returns order items and total. */
    private Object[] orderItems(JSONObject s, JSONArray items) throws Exception {
        if (items == null || items.length() == 0) throw err(400, "The order has no items.");
        JSONArray menu = s.has("menu") ? st.seed.optJSONObject("menus").optJSONArray(s.optString("menu")) : null;
        JSONArray out = new JSONArray();
        double total = 0;
        for (JSONObject line : objects(items)) {
            JSONObject cat = null;
            for (JSONObject c : objects(menu)) if (c.optString("id").equals(line.optString("categoryId"))) cat = c;
            if (cat == null) throw err(400, "The menu has no category " + line.optString("categoryId") + ".");
            JSONArray groupIds = line.optJSONArray("groupIds"), itemIds = line.optJSONArray("itemIds");
            if (groupIds == null || itemIds == null || groupIds.length() != itemIds.length() || groupIds.length() == 0) {
                throw err(400, "Each order item needs matching groupIds and itemIds.");
            }
            Map<String, Integer> counts = new HashMap<>();
            JSONArray groupList = new JSONArray(), itemList = new JSONArray();
            double lineTotal = 0;
            for (int i = 0; i < groupIds.length(); i++) {
                JSONObject group = null;
                for (JSONObject g : objects(cat.optJSONArray("groups"))) if (g.optString("id").equals(groupIds.optString(i))) group = g;
                if (group == null) throw err(400, cat.optString("name") + " has no choice group " + groupIds.optString(i) + ".");
                if (i == 0 && group.optBoolean("modifier")) throw err(400, "Each order item must start with a main item.");
                if (!group.optJSONArray("items").toString().contains("\"" + itemIds.optString(i) + "\"")) {
                    throw err(400, group.optString("name") + " has no item " + itemIds.optString(i) + ".");
                }
                JSONObject item = st.menuItems.get(itemIds.optString(i));
                if (item.optInt("inventory", -1) == 0) throw err(400, item.optString("name") + " is sold out.");
                counts.merge(group.optString("id"), 1, Integer::sum);
                if (counts.get(group.optString("id")) > Math.max(1, group.optInt("max", 1))) {
                    throw err(400, "Too many choices for " + group.optString("name") + ".");
                }
                groupList.put(o("id", group.optString("id"), "name", group.optString("name"), "modifier", group.optBoolean("modifier")));
                itemList.put(itemJson(item, group.optString("id")));
                lineTotal += item.optDouble("price", 0);
            }
            for (JSONObject g : objects(cat.optJSONArray("groups"))) {
                if (g.optInt("min") > 0 && !g.optBoolean("optional") && !g.optBoolean("modifier") && counts.getOrDefault(g.optString("id"), 0) < g.optInt("min")) {
                    throw err(400, "Please choose " + g.optString("name").toLowerCase() + " for " + cat.optString("name") + ".");
                }
            }
            total += lineTotal;
            out.put(o("categoryId", cat.optString("id"), "groupIds", groupIds, "itemIds", itemIds, "itemGroups", groupList,
                    "items", itemList, "quantity", 1, "total", lineTotal));
        }
        return new Object[]{out, total};
    }

    private Object newOrder(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        if (r.json == null) throw err(400, "The order must be sent as JSON.");
        JSONObject s = st.store(r.json.optLong("storeId", 0));
        if (!contains(s.optJSONArray("features"), "preorder") || !s.has("menu")) {
            throw err(400, s.optString("name") + " does not take pre-orders.");
        }
        Object[] items = orderItems(s, r.json.optJSONArray("items"));
        String orderId = st.nextId();
        long now = State.now();
        JSONObject ord = o("id", orderId, "orderNo", "P" + orderId, "storeId", s.optLong("id"), "brandId", s.optLong("brandId"),
                "memberId", id, "status", "open", "takeout", false, "station", "mobile", "stationId", "mobile", "create", now,
                "expire", now + 2 * State.HOUR, "total", items[1], "grandTotal", items[1], "discount", 0, "orderitems", items[0]);
        st.orders.put(orderId, ord);
        st.log(id, "Pre-ordered at " + s.optString("name"));
        return data(st.orderJson(ord));
    }

    private Object order(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject ord = st.orders.get(r.id());
        if (ord == null || ord.optLong("expire") <= State.now()) throw err(404, "This order no longer exists.");
        if (ord.optLong("memberId") != id) throw err(404, "This order no longer exists.");
        switch (r.method) {
            case "DELETE":
                st.orders.remove(r.id());
                st.log(id, "Deleted pre-order " + ord.optString("orderNo"));
                return data(o("id", r.id(), "status", "deleted"));
            case "POST":
            case "PUT":
                if (r.json == null || !r.json.has("items")) throw err(400, "The order must be sent as JSON with items.");
                Object[] items = orderItems(st.store(ord.optLong("storeId")), r.json.optJSONArray("items"));
                put(ord, "orderitems", items[0]);
                put(ord, "total", items[1]);
                put(ord, "grandTotal", items[1]);
                put(ord, "update", State.now());
                return data(st.orderJson(ord));
            default:
                return data(st.orderJson(ord));
        }
    }

    // ---- cake shop -----------------------------------------------------------------------

    private JSONObject cake() {
        return st.seed.optJSONObject("cake");
    }

    private Object cakeMenu(BackendServer.Req r) throws Exception {
        st.auth(r);
        JSONObject cake = cake();
        if (Long.parseLong(r.id()) != cake.optLong("storeId")) throw err(404, "Store " + r.id() + " does not sell cakes.");
        JSONArray items = new JSONArray();
        for (JSONObject item : objects(cake.optJSONArray("items"))) items.put(itemJson(item, cake.optJSONObject("group").optString("id")));
        JSONObject group = State.copy(cake.optJSONObject("group"));
        put(group, "items", items);
        put(group, "modifier", false);
        JSONObject cat = State.copy(cake.optJSONObject("category"));
        put(cat, "published", true);
        put(cat, "groups", new JSONArray().put(group));
        JSONObject j = st.storeJson(st.store(cake.optLong("storeId")), true);
        put(j, "remark", cake.optString("remark"));
        put(j, "menu", o("categories", new JSONArray().put(cat), "groups", new JSONArray().put(group)));
        return data(j);
    }

    /** The pickup date (GMT+8) checked against the 3–16 days window. */
    private LocalDate pickupDate(String text) {
        LocalDate d;
        try {
            d = LocalDate.parse(text.trim().substring(0, 10));
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw err(400, "The date \"" + text + "\" is not in the form yyyy-MM-dd.");
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(HK), d);
        if (days < cake().optInt("minDays", 3) || days > cake().optInt("maxDays", 16)) {
            throw err(400, "Cakes can be picked up " + cake().optInt("minDays", 3) + " to " + cake().optInt("maxDays", 16)
                    + " days from today.");
        }
        return d;
    }

    private List<JSONObject> pickupStores(LocalDate d) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = cake().optJSONArray("pickupStores");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = st.stores.get(ids.optLong(i));
            if (s != null && s.optInt("closedWeekday", 0) != d.getDayOfWeek().getValue()) list.add(s);
        }
        return list;
    }

    private Object cakeStores(BackendServer.Req r) throws Exception {
        st.auth(r);
        LocalDate d = pickupDate(r.need("date"));
        JSONArray slots = cake().optJSONArray("slots");
        JSONArray subs = new JSONArray();
        for (int i = 0; i < slots.length(); i++) {
            subs.put(o("startTime", slots.optJSONArray(i).optString(0), "endTime", slots.optJSONArray(i).optString(1)));
        }
        JSONObject pickup = o("startTime", slots.optJSONArray(0).optString(0),
                "endTime", slots.optJSONArray(slots.length() - 1).optString(1), "date", d.toString(), "subs", subs);
        JSONArray list = new JSONArray();
        for (JSONObject s : pickupStores(d)) {
            JSONObject j = st.storeJson(s, false);
            put(j, "pickups", new JSONArray().put(pickup));
            list.put(j);
        }
        return data(list);
    }

    private Object cakeOrder(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject body = r.json, cake = cake();
        if (!String.valueOf(cake.optLong("storeId")).equals(body.optString("storeId"))) {
            throw err(400, "Cakes are ordered from store " + cake.optLong("storeId") + ".");
        }
        String pickupTime = body.optString("pickupTime", "");
        LocalDate d = pickupDate(pickupTime);
        JSONObject pickupStore = null;
        for (JSONObject s : pickupStores(d)) if (s.optLong("id") == body.optLong("pickupId", -1)) pickupStore = s;
        if (pickupStore == null) throw err(400, "Please choose a pickup store that is open on " + d + ".");
        String time = pickupTime.length() >= 16 ? pickupTime.substring(11, 16) : "";
        if (!cake.optJSONArray("slots").toString().contains("[\"" + time + "\"")) throw err(400, "Please choose a pickup time slot.");
        String phone = Accounts.phone(body.optString("phone", st.member(id).optString("phone")));
        if (!phone.matches("^[2-9]\\d{7}$")) throw err(400, "Please enter an 8-digit phone number.");
        String email = body.optString("email", "");
        if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw err(400, "The e-mail address is not valid.");
        JSONArray lines = body.optJSONArray("orderitems");
        if (lines == null || lines.length() == 0) throw err(400, "Your basket is empty.");
        JSONArray out = new JSONArray();
        double total = 0;
        for (JSONObject line : objects(lines)) {
            JSONObject g = line.optJSONArray("groups") == null ? null : line.optJSONArray("groups").optJSONObject(0);
            JSONObject chosen = g == null || g.optJSONArray("items") == null ? null : g.optJSONArray("items").optJSONObject(0);
            JSONObject item = chosen == null ? null : st.menuItems.get(chosen.optString("id"));
            if (item == null || !cake.optJSONArray("items").toString().contains("\"" + chosen.optString("id") + "\"")) {
                throw err(400, "An item in the basket is not on the cake menu.");
            }
            if (item.optInt("inventory", -1) == 0) throw err(400, item.optString("name") + " is sold out.");
            int qty = Math.max(1, line.optInt("quantity", 1));
            JSONObject itemJson = itemJson(item, cake.optJSONObject("group").optString("id"));
            put(itemJson, "remark", chosen.optString("remark", ""));
            double lineTotal = qty * item.optDouble("price", 0);
            total += lineTotal;
            out.put(o("categoryId", cake.optJSONObject("category").optString("id"), "quantity", qty,
                    "itemGroups", new JSONArray().put(o("id", g.optString("id"), "name", g.optString("name"), "items", new JSONArray().put(itemJson))),
                    "items", new JSONArray().put(itemJson), "total", lineTotal));
        }
        LocalTime slot = LocalTime.parse(time);
        String orderId = st.nextId();
        JSONObject ord = o("id", orderId, "orderNo", "K" + orderId, "type", "cake", "storeId", cake.optLong("storeId"),
                "brandId", cake.optLong("brandId"), "memberId", id, "pickupId", pickupStore.optLong("id"),
                "pickup", d.atTime(slot).atZone(HK).toInstant().toEpochMilli(), "pickupTime", pickupTime,
                "phone", phone, "email", email, "payment", body.optString("payment", "migs"),
                "station", body.optString("station", "mobile"), "stationId", body.optString("station", "mobile"),
                "status", "pending", "create", State.now(), "total", total, "grandTotal", total, "discount", 0,
                "orderitems", out, "paymentUrl", st.base + "/api/v1/cake/payment/" + orderId);
        st.cakeOrders.put(orderId, ord);
        st.log(id, "Ordered a cake for pickup on " + d);
        return data(st.orderJson(ord));
    }

    private Object cakeOrders(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        return data(new JSONArray(st.cakeOrders(id)));
    }

    private Object cakeOrderDetail(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject ord = st.cakeOrders.get(r.id());
        if (ord == null || ord.optLong("memberId") != id) throw err(404, "There is no cake order " + r.id() + ".");
        return data(st.orderJson(ord));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return digits.length() >= 13 && digits.length() <= 19 && sum % 10 == 0;
    }

    /** The card payment page of a cake order; its form ends at /confirm/{id} or /failed/{id}. */
    private Object payment(BackendServer.Req r) throws Exception {
        JSONObject ord = st.cakeOrders.get(r.id());
        if (ord == null) throw err(404, "There is no cake order " + r.id() + ".");
        String id = ord.optString("id");
        if ("POST".equals(r.method) && "pending".equals(ord.optString("status"))) {
            String result = r.str("result", "pay");
            String card = r.str("card", "").replaceAll("[^0-9]", "");
            String tx = "TX" + id + st.token(6).toUpperCase();
            boolean cancel = "cancel".equals(result), ok = !cancel && luhn(card);
            put(ord, "status", cancel ? "cancelled" : ok ? "paid" : "failed");
            // the error page reads the transaction number of a cancelled payment too
            put(ord, "payInfo", o("vpc_TransactionNo", tx, "vpc_Amount", ord.optDouble("total", 0),
                    "vpc_Message", ok ? "Approved" : cancel ? "Cancelled" : "Declined: the card number is not valid"));
            if (ok) {
                st.message(ord.optLong("memberId"), "Cake order " + ord.optString("orderNo") + " is confirmed",
                        "Your cake will be ready on " + when(ord.optLong("pickup")) + ".", o("action", "cake", "orderId", id,
                                "button", "View order"));
            }
            st.log(ord.optLong("memberId"), "Cake order " + ord.optString("orderNo") + " " + ord.optString("status"));
            return new BackendServer.Redirect(st.base + ("paid".equals(ord.optString("status")) ? "/confirm/" : "/failed/") + id);
        }
        String status = ord.optString("status");
        if (!"pending".equals(status)) {
            return new BackendServer.Html(State.html("Order " + ord.optString("orderNo"), "<p>This order is " + status
                    + ".</p><p><a href=\"" + st.base + ("paid".equals(status) ? "/confirm/" : "/failed/") + id + "\">Continue</a></p>"));
        }
        return new BackendServer.Html(State.html("Card payment", "<p>Order " + ord.optString("orderNo") + ": HK$"
                + String.format("%.2f", ord.optDouble("total", 0)) + "</p>"
                + "<form method=\"post\" action=\"" + st.base + "/api/v1/cake/payment/" + id + "\">"
                + "<p><label>Card number <input name=\"card\" value=\"4111 1111 1111 1111\"></label></p>"
                + "<p><button name=\"result\" value=\"pay\">Pay</button> "
                + "<button name=\"result\" value=\"cancel\">Cancel</button></p></form>"));
    }

    private static String when(long ms) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), HK).toString().replace('T', ' ');
    }
}
